/*
 * Gson deserializer building a CCRAJSon of Referral entities from one JSON object. deserialize
 * walks the Referrals array and fills each field through three helpers: isPresent treats a missing
 * member and JSON null alike, getString turns both into null, and getDate parses text with a fresh
 * formatter. Absent fields therefore become null properties, and only a malformed date or a value
 * of the wrong JSON shape stops the read.
 */
package gov.va.ccrs.typeAdapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import gov.va.ccrs.entities.ccra.Patient;
import gov.va.ccrs.entities.ccra.Referral;
import gov.va.ccrs.entities.custom.CCRAJSon;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads a CCRA object: its "Referrals", each with ReferralNumber, PaymentAuthorityCode,
 * ReferralStatus, ReferralDate and ReferralExpirationDate (yyyy-MM-dd) and a "Patient" with its
 * "Icn". Referrals keep the order of the file.
 */
public class CCRAJSonTypeAdapter implements JsonDeserializer<CCRAJSon> {
	
	/**
	 * SimpleDateFormat is lenient by default, so a month of 13 rolls into the following year
	 * instead of failing.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	
	@Override
	public CCRAJSon deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Throws IllegalStateException when the element is not a JSON object, for example an
		// array.
		JsonObject ccraObject = json.getAsJsonObject();
		CCRAJSon ccra = new CCRAJSon();
		// LinkedHashSet keeps file order; Referral has no equals, so two entries with the same
		// number are both kept.
		Set<Referral> referrals = new LinkedHashSet<Referral>();
		
		if (isPresent(ccraObject, "Referrals")) {
			for (JsonElement element : ccraObject.getAsJsonArray("Referrals")) {
				JsonObject referralObject = element.getAsJsonObject();
				Referral referral = new Referral();
				referral.setReferralNumber(getString(referralObject, "ReferralNumber"));
				referral.setPaymentAuthorityCode(getString(referralObject, "PaymentAuthorityCode"));
				referral.setReferralStatus(getString(referralObject, "ReferralStatus"));
				referral.setReferralDate(getDate(referralObject, "ReferralDate"));
				referral.setReferralExpirationDate(getDate(referralObject, "ReferralExpirationDate"));
				
				// No Patient leaves the patient null; a Patient without Icn still attaches a
				// Patient whose ICN is null.
				if (isPresent(referralObject, "Patient")) {
					Patient patient = new Patient();
					patient.setIcn(getString(referralObject.getAsJsonObject("Patient"), "Icn"));
					referral.setPatient(patient);
				}
				referrals.add(referral);
			}
		}
		ccra.setReferrals(referrals);
		return ccra;
	}
	
	private static boolean isPresent(JsonObject object, String name) {
		return object.has(name) && !object.get(name).isJsonNull();
	}
	
	private static String getString(JsonObject object, String name) {
		return isPresent(object, name) ? object.get(name).getAsString() : null;
	}
	
	private static Date getDate(JsonObject object, String name) {
		String value = getString(object, name);
		
		try {
			return (value == null) ? null : new SimpleDateFormat(DATE_FORMAT).parse(value);
		} catch (ParseException e) {
			// JsonSyntaxException is a JsonParseException, so callers see a bad date like other
			// malformed JSON, with the field and raw value in the message.
			throw new JsonSyntaxException("Invalid date in " + name + ": " + value, e);
		}
	}
}
