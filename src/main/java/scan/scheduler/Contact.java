/*
 * Holds one contact request, filled either field by field or from the slots of a Jess contact
 * fact. When built from a fact, a contact-data-rate containing "nil" marks the contact as
 * attempted but unsatisfied, with a rate of -1. Otherwise the rate is parsed and the attempted and
 * satisfied flags are read from their slots.
 */
package scan.scheduler;

import java.util.List;

import jess.Fact;
import jess.JessException;

/**
 * The Contact class is a representation of the 'contact' deftemplate. It is used to allocate data
 * to the contact when paths are generated in the PATHS knowledge base.
 */
public class Contact {

    public String user;
    public String service;
    public String band;
    /**
     * contact_data_rate is -1 when the fact's contact-data-rate slot held "nil".
     */
    public double nominal_data_rate, contact_data_rate;
    public double duration;
    public double time_between_contacts;
    public double priority;
    public int nContacts;
    /**
     * The fact constructor never sets data_volume, so it stays 0.0 there.
     */
    public double data_volume;
    public boolean attempted;
    public boolean satisfied;
    /**
     * The fact constructor never sets mandatory_assets, so it stays null there.
     */
    public List<String> mandatory_assets;


    /**
     * A basic constructor for the contact class
     */
    public Contact(String user, String service, String band, double nominal_data_rate, double contact_data_rate, double duration,
                   double time_between_contacts, double priority, int nContacts, double data_volume, boolean attempted, boolean satisfied,
                   List<String> mandatory_assets) {

        this.user = user;
        this.service = service;
        this.band = band;
        this.nominal_data_rate = nominal_data_rate;
        this.contact_data_rate = contact_data_rate;
        this.duration = duration;
        this.time_between_contacts = time_between_contacts;
        this.priority = priority;
        this.nContacts = nContacts;
        this.data_volume = data_volume;
        this.attempted = attempted;
        this.satisfied = satisfied;
        this.mandatory_assets = mandatory_assets;
    }

    /**
     * A constructor for the contact class based on a CONTACT fact in CLIPS
     *
     * @param f the CLIPS CONTACT fact
     */
    public Contact(Fact f) {
        try {
            this.user = f.getSlotValue("user").stringValue(null);
            this.service = f.getSlotValue("service").stringValue(null);
            this.band = f.getSlotValue("band").stringValue(null);
            this.nominal_data_rate = f.getSlotValue("nominal-data-rate").floatValue(null);
            // The slot is read as text first so that "nil" can be caught before parsing; any other
            // non-numeric text makes Double.parseDouble throw NumberFormatException, which the
            // catch below does not handle.
            String tmp = f.getSlotValue("contact-data-rate").stringValue(null);
            if (tmp.contains("nil")) {
                this.contact_data_rate = -1;
                this.attempted = true;
                this.satisfied = false;
            } else {
                this.contact_data_rate =  Double.parseDouble(tmp);
                // The test is a substring match, so any slot text containing "yes" counts as true.
                this.attempted = (f.getSlotValue("attempted").stringValue(null).contains("yes")) ? true : false;
                this.satisfied = (f.getSlotValue("satisfied").stringValue(null).contains("yes")) ? true : false;

            }
            this.duration =  f.getSlotValue("duration").floatValue(null);
            this.time_between_contacts = f.getSlotValue("min-time-between-contacts").floatValue(null);
            this.priority = f.getSlotValue("priority").floatValue(null);
            this.nContacts = f.getSlotValue("nContacts").intValue(null);

        } catch (JessException e) {
            // The object is still created: fields read before the failing slot keep their values,
            // and the rest stay null, 0 or false.
            e.printStackTrace();
        }
    }
}
