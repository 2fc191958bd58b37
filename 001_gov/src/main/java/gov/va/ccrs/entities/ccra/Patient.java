package gov.va.ccrs.entities.ccra;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The patient of a CCRA referral, known by the ICN.
 */
@Entity
@Table(name = "Patient")
public class Patient {
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	private String icn;
	
	public String getIcn() {
		return icn;
	}
	
	public void setIcn(String icn) {
		this.icn = icn;
	}
}
