package scan.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jess.Fact;

import scan.Resource;

/**
 * The Paths class is used to explicitly filter the paths generated using the PATHS knowledge base based
 * on the STK scenario.
 */
public class Paths {

    // Lists to hold the Antennas (both U-G-S and relay)
    private List<Antenna> antennas;
    private List<Antenna> uantennas;

    // A list to hold only the filtered paths
    private List<Path> paths;

    // Lists to hold the different instances of entities in the scenario
    private List<String> users;
    private List<String> gs;
    private List<String> ugs;
    private List<String> constellations;
    private List<VisibilityWindow> visWins;

    /**
     * A basic constructor to create a new instance of the {@link Paths} class
     */
    public Paths() {
        this.antennas = new ArrayList<>();
        this.uantennas = new ArrayList<>();
        this.paths = new ArrayList<>();
        this.users = new ArrayList<>();
        this.gs = new ArrayList<>();
        this.ugs = new ArrayList<>();
        this.constellations = new ArrayList<>();
        this.visWins = new ArrayList<>();
    }

    /**
     * A constructor to create a new instance of the {@link Paths} class from the {@link Scheduler} object
     * where the unfiltered paths and the visibility windows are contained.
     *
     * @param sch the scheduler object to extract the paths and visibility windows from
     */
    public Paths(Scheduler sch) {
        // These lists are shared with the scheduler, not copied. filterSTK replaces paths with a
        // new filtered list, but it changes the window objects in place (isMA, node2_ant,
        // node2_cons), so the scheduler sees those changes.
        this.antennas = new ArrayList<>();
        this.uantennas = new ArrayList<>();
        this.users = new ArrayList<>();
        this.gs = new ArrayList<>();
        this.ugs = new ArrayList<>();
        this.constellations = new ArrayList<>();
        this.visWins = sch.allWindows;
        this.paths = sch.paths;
    }

    /**
     * Filter the visibility windows as per the entities included in the STK scenario. Windows referring
     * to users, ground stations, antennas, paths or constellations missing from the scenario are excluded.
     *
     * @param resource the resource whose query builder is used to read the MANIFEST facts
     * @return the filtered visibility windows
     * @throws Exception in case of failure during initialization of data structures
     */
    public List<VisibilityWindow> filterSTK(Resource resource) throws Exception {

        // Initialize the lists
        this.initializeDataStructures(resource);

        // First, only keep paths ending at a (non direct-link) ground station
        paths = paths.stream()
                .filter(p -> gs.contains(p.node2))
                .collect(Collectors.toList());

        // Next, filter the visibility windows
        List<VisibilityWindow> winFilt = new ArrayList<>();
        // Paths have already been cut down to those ending at a non direct-link ground station.
        // pathExists only searches that reduced list.
        for (VisibilityWindow wnd : visWins) {

            // Null entries in the window list are skipped without error.
            if (wnd != null) {

                // Check if a reference to the user was created
                if (!userExists(wnd.node1, users)) {
                    continue;
                }

                // Exclude windows to ground stations that are not direct-link ground stations
                if (wnd.node2_type.equals("GS")) {
                    // A GS window is kept only if its node2_pos is a direct-link ground station.
                    // Windows whose type is neither GS nor relay pass with only the user check.
                    if (!gsExists(wnd.node2_pos, ugs))
                        continue;
                }


                // Check if the relay satellite is within the STK scenario
                if (wnd.node2_type.equals("relay")) {
                    // Check if antenna exists in STK scenario
                    if (!antennaExists(wnd.node2_ant, wnd.node2_cons, antennas))
                        continue;
                    // Check if path exists in STK scenario
                    if (!pathExists(wnd, paths))
                        continue;
                    // Check if satellite exists in STK
                    if (!satelliteExists(wnd.node2_cons, constellations))
                        continue;
                    // Check if antenna is MA
                    wnd = applyMultiplePayloads(wnd, antennas);
                    // Change antenna IDs to refer to the equivalent antennas published in the STK scenario
                    wnd = changeAntenna(wnd, antennas);
                }

                // The relay checks above match on the original constellation name and antenna ID.
                // changeAntenna therefore has to run last, because it rewrites both of those
                // values.
                winFilt.add(wnd);
            }
        }
        return winFilt;
    }

    /**
     * A method to check if a path associated with this window instance
     * was computed using the PATHS KB.
     *
     * @param w     the visibility window
     * @param paths the list of paths to search in
     * @return true if the path exists
     */
    private boolean pathExists(VisibilityWindow w, List<Path> paths) {
        // && binds tighter than ||, so a GS window matches whenever the list holds at least one
        // path. On an empty list nothing matches. Time bounds are strict: a window starting or
        // ending exactly on a path bound does not match.
        return paths.stream().anyMatch(p -> w.tStart > p.tStart &&
                w.tEnd < p.tEnd &&
                w.node2_cons.equals(p.node1_cons) &&
                w.node2_pos.equals(p.node1) &&
                gs.contains(p.node2)
                || w.node2_type.equals("GS"));
    }

    /**
     * Change the references to the antennas included in the visibilities considered by SCaN during its generation
     * of paths to the IDs of the equivalent relay antennas published in STK.
     *
     * @param v         the visibility instance
     * @param antennas2 the list of antennas in STK (and therefore published in SCaN)
     * @return a modified visibility window
     */
    private VisibilityWindow changeAntenna(VisibilityWindow v, List<Antenna> antennas2) {
        // Every matching antenna is applied in turn, so with several matches the last one wins.
        // After a rewrite, later iterations compare against the new constellation value.
        boolean changed = false;
        for (Antenna a : antennas2) {
            if (v.node2_cons.equals(a.constel_name) && v.node2_ant.equals(a.copy_from)) {
                v.node2_ant = a.id;
                v.node2_cons = a.constellation;
                changed = true;
            }
        }

        // A window with no match is only logged to standard output and is returned with its IDs
        // unchanged.
        if (changed == false) {
            System.out.println(v.node2_cons + " - " + v.node2_ant);
        }

        return v;
    }


    /**
     * Add a flag to denote an antenna is multiple access or not.
     * @param v the visibility
     * @param antennas2 the list of antennas
     * @return an updated visibility with a flag
     */
    private VisibilityWindow applyMultiplePayloads(VisibilityWindow v, List<Antenna> antennas2) {
        // This reads the antennas field, not the antennas2 parameter; filterSTK passes that same
        // list.
        v.isMA = isMultiplePayloads(v.node2_ant, antennas);
        return v;
    }

    /**
     * Checks if an antenna carries more than one payload.
     * @param node2_ant the antenna ID or the ID it was copied from
     * @param antennas2 the list of antennas
     * @return true if the first matching antenna has multiple payloads
     */
    private boolean isMultiplePayloads(String node2_ant, List<Antenna> antennas2) {
        // The first antenna whose copy_from or id matches decides, with no constellation check. No
        // match gives false.
        for (Antenna a : antennas2) {
            if (a.copy_from.equals(node2_ant) || a.id.equals(node2_ant))
                return a.isMultiplePayloads;
        }
        return false;
    }

    /**
     * Find a ground station by name in the list of ground stations.
     *
     * @param node2 the name of the ground station
     * @param gs2   the list of ground stations
     * @return true if the ground station exists
     */
    private boolean gsExists(String node2, List<String> gs2) {
        return gs2.contains(node2);
    }

    /**
     * Find a specific constellation by name in the list of constellations.
     *
     * @param node2_cons       the name of the constellation
     * @param constellations2 the list of constellations
     * @return true if the constellation exists in the STK scenario
     */
    private boolean satelliteExists(String node2_cons, List<String> constellations2) {
        return constellations2.contains(node2_cons);
    }

    /**
     * Find a specific user by name in the list of users.
     *
     * @param node1  the name of the user to search for
     * @param users2 the list of users
     * @return true if the user exists in the STK scenario
     */
    private boolean userExists(String node1, List<String> users2) {
        return users2.contains(node1);
    }

    /**
     * Check if an relay antenna exists in the STK scenario (and therefore was created as a relay
     * antenna in SCAN in the MANIFEST generation)
     *
     * @param node2_ant  the antenna ID or the ID it was copied from
     * @param node2_cons the constellation name of the antenna
     * @param antennas2  the list of antennas
     * @return true if the antenna exists in the STK scenario
     */
    private boolean antennaExists(String node2_ant, String node2_cons, List<Antenna> antennas2) {
        for (Antenna a : antennas2) {
            // A relay antenna must match the constellation name and either copy_from or id.
            if (node2_cons.equals(a.constel_name) && (node2_ant.equals(a.copy_from) || node2_ant.equals(a.id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A method to initialize the data structures to check integrity between paths and entities
     * in the SCAN scenario.
     *
     * @param resource the resource whose query builder is used to read the MANIFEST facts
     * @throws Exception in case of failure during initialization of data structures
     */
    private void initializeDataStructures(Resource resource) throws Exception {
        // Initialize the lists
        this.antennas.clear();
        // Every list, including antennas above, is emptied so that a repeated filterSTK call
        // rebuilds them instead of appending.
        this.uantennas.clear();
        this.users.clear();
        this.gs.clear();
        this.ugs.clear();
        this.constellations.clear();

        // Initialize the antennas
        List<Fact> antennas_f = resource.getQueryBuilder().makeQuery("MANIFEST::ANTENNA (purpose relay-user)");
        // Only relay-user antennas go into the list used for relay window checks.
        for (Fact f : antennas_f)
            this.antennas.add(new Antenna(f));

        // Initialize the U-G-S antennas
        List<Fact> uantennas_f = resource.getQueryBuilder().makeQuery("MANIFEST::ANTENNA (purpose user-GS)");
        for (Fact f : uantennas_f)
            this.uantennas.add(new Antenna(f));

        // Initialize the users
        List<Fact> users_f = resource.getQueryBuilder().makeQuery("MANIFEST::USER");
        // Users and ground stations are stored by their copy-from slot, so window node names are
        // compared against that value.
        for (Fact f : users_f)
            this.users.add(f.getSlotValue("copy-from").stringValue(null));

        // Initialize the ground stations
        List<Fact> ground_stations_f = resource.getQueryBuilder().makeQuery("MANIFEST::GROUND-STATION (purpose ~direct-link)");
        // ~direct-link is Jess negation: this selects every ground station whose purpose is not
        // direct-link. Together with the next query, it splits the ground stations between gs and
        // ugs.
        for (Fact f : ground_stations_f)
            this.gs.add(f.getSlotValue("copy-from").stringValue(null));

        // Initialize the direct-link ground stations
        List<Fact> u_ground_stations_f = resource.getQueryBuilder().makeQuery("MANIFEST::GROUND-STATION (purpose direct-link)");
        for (Fact f : u_ground_stations_f)
            this.ugs.add(f.getSlotValue("copy-from").stringValue(null));

        // Initialize the constellations
        List<Fact> constellations_f = resource.getQueryBuilder().makeQuery("MANIFEST::CONSTELLATION");
        // Constellations are stored by their name slot, which is compared with the window's
        // node2_cons.
        for (Fact f : constellations_f)
            this.constellations.add(f.getSlotValue("name").stringValue(null));
    }

    /**
     * A simple representation of the antenna class to use for the filtering process
     */
    private class Antenna {

        String id;
        String copy_from;
        String satellite;
        String purpose;
        String constellation;
        String constel_name;
        boolean isMultiplePayloads;

        /**
         * A constructor for a new instance of the {@link Antenna} class
         *
         * @param f the CLIPS fact to extract the information of the antenna object from
         */
        public Antenna(Fact f) throws Exception {
            this.id = f.getSlotValue("id").stringValue(null);
            this.copy_from = f.getSlotValue("copy-from").stringValue(null);
            this.satellite = f.getSlotValue("satellite").stringValue(null);
            this.constellation = f.getSlotValue("constellation").stringValue(null);
            this.purpose = f.getSlotValue("purpose").stringValue(null);
            this.constel_name = f.getSlotValue("constel-name").stringValue(null);
            // Multiple payloads means more than one element in the payloads list; zero or one
            // gives false.
            this.isMultiplePayloads = f.getSlotValue("payloads").listValue(null).size() > 1;
        }
    }

}
