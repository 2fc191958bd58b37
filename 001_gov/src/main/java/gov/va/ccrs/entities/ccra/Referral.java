/*
 * JPA entity for one referral row: a database-generated key, three text fields and two calendar
 * dates kept exactly as set (null included), and a link to its Patient through the patientId
 * column. Setters do no checking. The patient link cascades every operation, so persisting or
 * merging a referral also persists or merges the Patient set on it, and each new Patient object
 * becomes its own row.
 */
package gov.va.ccrs.entities.ccra;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A CCRA referral as stored in the CCRS database.
 */
@Entity
@Table(name = "Referral")
public class Referral {
	
	/**
	 * Has no accessor; the identity column fills it on insert, so it stays null until the entity
	 * is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	private String referralNumber;
	private String paymentAuthorityCode;
	private String referralStatus;
	
	/**
	 * TemporalType.DATE keeps only the day, so any time of day held in the Date is not stored.
	 */
	@Temporal(TemporalType.DATE)
	private Date referralDate;
	
	@Temporal(TemporalType.DATE)
	private Date referralExpirationDate;
	
	// Saved together with the referral.
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "patientId")
	private Patient patient;
	
	public String getReferralNumber() {
		return referralNumber;
	}
	
	public void setReferralNumber(String referralNumber) {
		this.referralNumber = referralNumber;
	}
	
	public String getPaymentAuthorityCode() {
		return paymentAuthorityCode;
	}
	
	public void setPaymentAuthorityCode(String paymentAuthorityCode) {
		this.paymentAuthorityCode = paymentAuthorityCode;
	}
	
	public String getReferralStatus() {
		return referralStatus;
	}
	
	public void setReferralStatus(String referralStatus) {
		this.referralStatus = referralStatus;
	}
	
	public Date getReferralDate() {
		return referralDate;
	}
	
	public void setReferralDate(Date referralDate) {
		this.referralDate = referralDate;
	}
	
	public Date getReferralExpirationDate() {
		return referralExpirationDate;
	}
	
	public void setReferralExpirationDate(Date referralExpirationDate) {
		this.referralExpirationDate = referralExpirationDate;
	}
	
	public Patient getPatient() {
		return patient;
	}
	
	public void setPatient(Patient patient) {
		this.patient = patient;
	}
}
