package gov.va.ccrs.entities.custom;

import gov.va.ccrs.entities.ccra.Referral;

import java.util.Set;

/**
 * One CCRA object of a referral file: the referrals it brings.
 */
public class CCRAJSon {
	
	private Set<Referral> referrals;
	
	public Set<Referral> getReferrals() {
		return referrals;
	}
	
	public void setReferrals(Set<Referral> referrals) {
		this.referrals = referrals;
	}
}
