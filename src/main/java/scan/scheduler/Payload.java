package scan.scheduler;

import jess.Fact;
import jess.JessException;

/**
 * The Payload class is used to represent payloads created as CLIPS facts based on a SATELLITE and its PAYLOAD inputs.
 * These are used to execute the SCHEDULER KB which is related to the allocation of paths.
 */
public class Payload {

    String id;
    String satellite;
    String band;
    String antenna;
    String constellation;
    double data_rate;
    boolean isMA;
    int beams;

    /**
     * A basic constructor for the payloads
     */
    public Payload(String id, String satellite, String band, double data_rate, boolean isMA, int beams, String antenna, String constellation, String antenna_copy_from) {
        // antenna_copy_from is accepted but not stored.
        this.id = id;
        this.satellite = satellite;
        this.band = band;
        this.data_rate = data_rate;
        this.isMA = isMA;
        this.beams = beams;
        this.constellation = constellation;
        this.antenna = antenna;
    }

    /**
     * A constructor for payloads based on information received from a CLIPS fact
     *
     * @param f a CLIPS fact received as a query result from the Jess engine
     */
    public Payload(Fact f) {
        // A JessException is printed and construction continues, so fields read after the failure
        // keep their defaults.
        try {
            this.id = f.getSlotValue("id").stringValue(null);
            this.satellite = f.getSlotValue("satellite").stringValue(null);
            this.antenna = f.getSlotValue("antenna").stringValue(null);
            this.constellation = f.getSlotValue("constel-name").stringValue(null);
            this.band = f.getSlotValue("band").stringValue(null);
            // The data rate is parsed from the slot's text form. Text that is not a number throws
            // a NumberFormatException, which is not caught here.
            this.data_rate = Double.parseDouble(f.getSlotValue("data-rate").toString());
            // isMA is true when the MA-scheme text contains "MA" anywhere in it.
            this.isMA = f.getSlotValue("MA-scheme").stringValue(null).contains("MA") ? true : false;

            String tmp = f.getSlotValue("num-beams").stringValue(null);
            // A nil beam count defaults to one beam. Any other value must be integer text, or
            // Integer.parseInt throws.
            if (tmp.contains("nil")) {
                this.beams = 1;
            } else {
                this.beams = Integer.parseInt(tmp);
            }
        } catch (JessException e) {
            e.printStackTrace();
        }
    }

}
