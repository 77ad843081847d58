/*
 * Builds a schedule of requested contacts over visibility windows, reading contact requests,
 * payloads and ground-station traffic limits as Jess facts through the resource's query builder.
 * schedule() loads traffic limits and facts, then repeatedly takes the highest-priority
 * unattempted contact, filters and sorts its usable windows, chains them into time-continuous
 * trains that cover the requested duration, and cuts the used time out of allWindows before the
 * next contact. Scheduled contacts accumulate as Jess assert text, and finalizeScheduling
 * evaluates it together with per-station traffic totals. allWindows is filled only by
 * loadVisibilityWindows or applyPathsConditions, so one of them has to run before schedule or no
 * window can be picked.
 */
package scan.scheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import jess.Fact;
import jess.JessException;

import scan.Params;
import scan.Resource;

public class Scheduler {
    /**
     * Number of viable windows for the current contact, set by selectViableWindows; createTrains
     * does nothing when it is zero.
     */
    int nWindows;
    int nContacts;
    double contactDuration;
    double simDuration;
    String band;
    String service;
    String user;
    List<String> mandatory_assets;
    double dataRate;
    double minTimeContacts;
    /**
     * Earliest time the next train may begin; createTrains moves it forward after each failed
     * attempt and after each scheduled repetition.
     */
    double mintStart;
    /**
     * Traffic counters keyed by station id, matched against a window's node2; entries change only
     * when a train is committed.
     */
    HashMap<String, trafficGS> gsTraffic;
    List<VisibilityWindow> allWindows = new ArrayList<>();
    /**
     * Viable windows for the current contact in ascending tStart order, consumed and cut down
     * while trains are built.
     */
    List<VisibilityWindow> listWindowsStart;
    List<VisibilityWindow> listWindowsEnd;
    List<VisibilityWindow> usedWindows;
    List<Payload> payloads;
    List<Contact> contacts;
    List<Path> paths = new ArrayList<>();
    /**
     * Assert text for every scheduled segment, evaluated in one call by finalizeScheduling.
     */
    String sch_contacts_str;
    Resource resource;
    /**
     * Source of window ids; each new id is one above the last value issued.
     */
    int windowCounter;

    public Scheduler(Resource res) {
        this.listWindowsStart = new ArrayList<>();
        this.usedWindows = new ArrayList<>();
        this.payloads = new ArrayList<>();
        this.contacts = new ArrayList<>();
        // Horizon in seconds; for example nDays = 2 gives 172800, and train building stops once
        // mintStart reaches it.
        simDuration = Params.nDays * 86400;
        resource = res;
        sch_contacts_str = "";
        windowCounter = 0;
    }

    public void schedule() {
        try {
            getGSTraffic();
            initializeDataStructures();
            // Each pass marks at least the chosen contact as attempted, so the loop ends once
            // every contact has been marked.
            while (contactsNotAttempted()) {
                Contact c = selectNextContact();
                selectViableWindows(c);
                List<VisibilityWindow> ret = createTrains(c);
                trimVisibilityWindows(ret);
                ret.clear();
            }
            finalizeScheduling();

        } catch (Exception e) {
            // Any failure skips finalizeScheduling, so nothing from this run is asserted into
            // Jess.
            System.out.println("There was an error in the scheduling process");
            e.printStackTrace();
        }
    }

    private boolean contactsNotAttempted() {
        return contacts.stream().anyMatch(c -> !c.attempted);
    }

    /**
     * Rebuilds the contact and payload lists from the current REQ-CONTACT and PAYLOAD facts,
     * dropping whatever the previous call held.
     */
    public void initializeDataStructures() throws Exception {
        payloads.clear();
        contacts.clear();
        List<Fact> contacts_f = resource.getQueryBuilder().makeQuery("SCHEDULER::REQ-CONTACT");
        contacts_f.stream().forEach(f -> contacts.add(new Contact(f)));
        List<Fact> payloads_f = resource.getQueryBuilder().makeQuery("MANIFEST::PAYLOAD");
        payloads_f.stream().forEach(f -> payloads.add(new Payload(f)));

    }

    /**
     * Picks the unattempted contact with the highest priority; the strict comparison keeps the
     * earlier contact on ties, so priorities 3, 5, 5 select the second. If no unattempted contact
     * has a priority above zero, the first contact in the list is returned. All contacts with the
     * same user and service are then marked attempted, so only one of them is scheduled.
     */
    public Contact selectNextContact() {
        if (contacts.isEmpty()) return null;
        double max_priority = 0;
        Contact ret = contacts.get(0);
        for (Contact c : contacts) {
            if (c.priority > max_priority && !c.attempted) {
                max_priority = c.priority;
                ret = c;
            }
        }
        // Gives every window a fresh id above all ids issued so far, keeping ids unique across the
        // list before this contact's trains match windows by id.
        for (int i = 0; i < allWindows.size(); i++) {
            VisibilityWindow w = allWindows.get(i);
            w.id = ++windowCounter;
            allWindows.set(i, w);
        }
        ret.attempted = true;
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = contacts.get(i);
            if (c.user.equals(ret.user) &&
                    c.service.equals(ret.service)) {
                c.attempted = true;
                contacts.set(i, c);
            }
        }
        return ret;
    }

    private Object markAttempted(Contact c) {
        c.attempted = true;
        return c;
    }

    /**
     * Keeps windows whose node1 is the contact's user, whose node2 antenna carries a payload in
     * the contact's band with enough data rate, and that pass checkWindow, then sorts them by
     * start time for createTrains and deletePassed.
     */
    public void selectViableWindows(Contact c) {
        if (payloads.isEmpty()) listWindowsStart.clear();
        // applyMA and applyPayload set fields on the window objects themselves, so the same
        // objects held in allWindows also receive the MA flag, payload, band and satellite.
        listWindowsStart = allWindows.stream()
                .filter(v -> v.node1.equals(c.user) &&
                        checkPayload(v.node2_ant, c) &&
                        checkWindow(v,c) &&
                        checkMandatoryAssets(v, c))
                .map(v -> applyMA(v))
                .map(v -> applyPayload(v, c))
                .collect(Collectors.toList());

        nWindows = listWindowsStart.size();

        if (nWindows > 0)
            Collections.sort(listWindowsStart, new comparetStart());
    }

    /**
     * A window is usable when it has not been used, when it is used but multiband and its band is
     * unset or differs from the request, or when it is multiple-access and its beam index is
     * within the payload's beam count, for example beam 2 against 4 beams passes and beam 5 fails.
     */
    private boolean checkWindow(VisibilityWindow v, Contact c) {
        return !v.isOverlapping ||
                (v.isOverlapping && v.isMultiband && (v.band== null || !v.band.equals(c.band))) ||
                (v.isMA && v.node2_beam <= checkMaxBeams(v, payloads, c));
    }

    /**
     * Returns the beam count of the first multiple-access payload on the window's antenna that
     * matches the band and has at least the requested data rate; 1 when none matches.
     */
    private int checkMaxBeams(VisibilityWindow v, List<Payload> payloads2, Contact c) {
        for (Payload p : payloads) {
            if (p.isMA &&
                    p.antenna.equals(v.node2_ant) &&
                    p.band.equals(c.band) &&
                    p.data_rate>=c.contact_data_rate)
                return p.beams;
        }
        return 1;
    }
    /**
     * Copies the MA flag of every payload on the window's antenna in turn, so the last one in list
     * order wins; without a match the flag is left as it was.
     */
    private VisibilityWindow applyMA(VisibilityWindow v) {
        payloads.stream()
                .filter(p -> v.node2_ant.equals(p.antenna))
                .forEach(p -> v.isMA = p.isMA);
        return v;
    }

    /**
     * Binds the window to a matching payload; when several match, the last in list order sets
     * payload id, band and node2, so node2 becomes that payload's satellite.
     */
    private VisibilityWindow applyPayload(VisibilityWindow v, Contact c) {
        for (Payload p : payloads) {
            if (p.antenna.equals(v.node2_ant) &&
                    p.band.equals(c.band) &&
                    p.data_rate>=c.contact_data_rate) {
                v.node2_pay = p.id;
                v.band = p.band;
                v.node2 = p.satellite;
            }
        }
        return v;
    }

    private boolean checkMandatoryAssets(VisibilityWindow v, Contact c) {
        // TODO: mandatory assets are not checked yet
        return true;
    }

    /**
     * True when any payload on this antenna has the contact's band and a data rate at least the
     * requested one, for example 10 against a request of 8.
     */
    private boolean checkPayload(String node2_ant, Contact c) {
        for (Payload p : payloads) {
            if (p.antenna.equals(node2_ant) &&
                    p.band.equals(c.band) &&
                    p.data_rate>=c.contact_data_rate) {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds nContacts repetitions of the contact. Each train starts with a window covering
     * mintStart, then adds windows that cover the previous segment's end, until its span reaches
     * contactDuration. A dead end moves mintStart to a later window start and restarts the train.
     * Returns the time-trimmed copies of every window used by successful trains.
     */
    public List<VisibilityWindow> createTrains(Contact c) throws JessException {
        List<VisibilityWindow> ret = new ArrayList<>();
        nContacts = c.nContacts;
        contactDuration = c.duration;
        minTimeContacts = c.time_between_contacts;
        band = c.band;
        user = c.user;
        service = c.service;
        dataRate = c.contact_data_rate;
        int i = 0;
        boolean successSchedule;
        TrainWindows train;
        if (nWindows>0) {
            // The list is sorted, so the first entry holds the earliest possible start.
            mintStart = listWindowsStart.get(0).tStart;
            while (i < nContacts) {
                train = new TrainWindows(i);
                successSchedule = true;
                boolean successAppend;
                // A working copy of the traffic counters; addWindowToTrain replaces entries
                // instead of changing them, so gsTraffic is untouched until the train succeeds.
                HashMap<String, trafficGS> tmpTraffic = new HashMap<>();
                tmpTraffic.putAll(gsTraffic);
                while (train.duration < contactDuration && mintStart <simDuration && successSchedule && listWindowsStart.size()>0) {
                    if (train.ids.isEmpty())
                        successAppend = pickFirstWindow(train, mintStart, tmpTraffic);
                    else
                        successAppend = pickNextWindow(train, mintStart, tmpTraffic);
                    // The partial train is discarded: the search jumps to the next later window
                    // start, windows ending before it are dropped, and the train and traffic copy
                    // start over.
                    if (!successAppend) {
                        mintStart = findNextStart(listWindowsStart, train);
                        deletePassed(listWindowsStart, mintStart);
                        train = new TrainWindows(i);
                        tmpTraffic = new HashMap<>();
                        tmpTraffic.putAll(gsTraffic);
                    }
                }
                // A failed repetition leaves mintStart at the horizon or the list empty, so every
                // later repetition of this contact fails as well.
                if (train.duration >= contactDuration) {
                    successSchedule = true;
                    // The next repetition starts after the required gap, for example a train
                    // ending at 5000 with a 600 s gap gives 5600.
                    mintStart = train.tEnd.get(train.tEnd.size() - 1) + minTimeContacts;
                    sch_contacts_str += assertNewContact(train, true);
                    trimViableWindows(train, listWindowsStart);
                    ret.addAll(train.wins);
                    gsTraffic.putAll(tmpTraffic);
                    deletePassed(listWindowsStart, mintStart);
                } else
                    successSchedule = false;
                i++;
            }
        }
        return ret;
    }

    /**
     * Removes windows from the front while the first one ends before timeEnd; it stops at the
     * first window that still reaches timeEnd, so windows further back stay even if they end
     * earlier.
     */
    private void deletePassed(List<VisibilityWindow> listWindowsStart2, double timeEnd) {
        while (listWindowsStart2.size()>0 &&
                listWindowsStart2.get(0).tEnd < timeEnd)
            listWindowsStart2.remove(0);
    }

    /**
     * Emits one SCH-CONTACT assert per train segment, using the repetition index as contact id and
     * data rate times segment length as data volume, for example rate 2 over 100 to 400 gives 600.
     */
    private String assertNewContact(TrainWindows train, boolean b) {
        String str = "";
        for (int i = 0; i < train.ids.size(); i++)
            str += "(assert (SCHEDULER::SCH-CONTACT (id " + train.contactID + ") (window-id " + train.ids.get(i) +
                    ") (node1 " + user + ") (node2 " + train.wins.get(i).node2 +
                    ") ( node2-ant " + train.wins.get(i).node2_ant +
                    ") (node1-ant " + train.wins.get(i).node1_ant +
                    ") (node2-pos " + train.wins.get(i).node2_pos +
                    ") (node2-pay " + train.wins.get(i).node2_pay + ") (service " + service + ") (band " + band + ") (data-rate " + dataRate +
                    ") (contact-data-rate " + dataRate + ")(tStart " +
                    train.tStart.get(i) + ")\t(tEnd " +
                    train.tEnd.get(i) + ") (traffic-accounted no) (MA-scheme " +
                    (train.isMA.get(i)? "MA" : "SA") +
                    ") (data-volume " + dataRate * (train.tEnd.get(i) - train.tStart.get(i)) + ")" +
                    ")" +
                    ")\n";
        return str;
    }

    /**
     * Replaces each window a train used with the parts outside its segment, for example a window 0
     * to 1000 with segment 200 to 500 leaves 0 to 200 and 500 to 1000. Both parts are inserted at
     * the removed window's index, so the later part ends up ahead of the earlier one.
     */
    private void trimViableWindows(TrainWindows train, List<VisibilityWindow> listWindowsStart2) {
        for (int i = 0; i < train.ids.size(); i++)
            for (int j = 0; j < listWindowsStart2.size(); j++)
                if (train.ids.get(i) == listWindowsStart2.get(j).id) {
                    VisibilityWindow tmp1 = listWindowsStart2.remove(j);
                    if (tmp1.tStart < train.tStart.get(i)) {
                        VisibilityWindow tmp = new VisibilityWindow(tmp1);
                        tmp.tEnd = train.tStart.get(i);
                        tmp.duration = tmp.tEnd - tmp.tStart;
                        listWindowsStart2.add(j, tmp);
                    }
                    if (tmp1.tEnd > train.tEnd.get(i)) {
                        VisibilityWindow tmp = new VisibilityWindow(tmp1);
                        tmp.tStart = train.tEnd.get(i);
                        tmp.duration = tmp.tEnd - tmp.tStart;
                        listWindowsStart2.add(j, tmp);
                    }
                }
    }

    /**
     * Returns the first listed window start after the train's last segment end, or after mintStart
     * for an empty train, for example starts 100, 300, 700 with a last end of 350 give 700.
     * Returning simDuration when none exists ends the train search.
     */
    private double findNextStart(List<VisibilityWindow> listWindowsStart, TrainWindows train) {
        if (train.ids.size() > 0)
            for (int i = 0; i < listWindowsStart.size(); i++)
                if (listWindowsStart.get(i).tStart > train.tEnd.get(train.tEnd.size() - 1))
                    return listWindowsStart.get(i).tStart;
                else;
        else
            for (int i = 0; i < listWindowsStart.size(); i++)
                if (listWindowsStart.get(i).tStart > mintStart)
                    return listWindowsStart.get(i).tStart;
        return simDuration;
    }

    /**
     * Candidates must contain mintStart, not already be in the train, and, for tracked stations,
     * keep the station under its limit even if used in full; for example duration 600 at rate 2 on
     * top of 8000 against a limit of 9000 is rejected.
     */
    private boolean pickFirstWindow(TrainWindows train, double mintStart, HashMap<String, trafficGS> tmpTraffic) {
        ArrayList<VisibilityWindow> ViableWindows = new ArrayList<>();
        for (int i = 0; i < listWindowsStart.size(); i++) {
            VisibilityWindow vw = listWindowsStart.get(i);
            if (vw.tStart <= mintStart && vw.tEnd > mintStart &&
                    !train.ids.contains(listWindowsStart.get(i).id) &&
                    (!tmpTraffic.containsKey(vw.node2) ||
                            vw.duration * dataRate + tmpTraffic.get(vw.node2).traffic < tmpTraffic.get(vw.node2).maxTraffic))
                ViableWindows.add(listWindowsStart.get(i));
        }
        // Span still missing from the requested duration, used by chooseBest to size the pick.
        double tRem = contactDuration - train.duration;
        VisibilityWindow vw = chooseBest(ViableWindows, tRem);
        return addWindowToTrain(vw, train, tmpTraffic, true);
    }

    /**
     * Same filter as pickFirstWindow, but each candidate must contain the end of the last segment
     * so the train has no gap in time.
     */
    private boolean pickNextWindow(TrainWindows train, double mintStart, HashMap<String, trafficGS> tmpTraffic) {
        ArrayList<VisibilityWindow> ViableWindows = new ArrayList<>();
        for (int i = 0; i < listWindowsStart.size(); i++) {
            VisibilityWindow vw = listWindowsStart.get(i);
            if (vw.tStart <= train.tEnd.get(train.tEnd.size() - 1) && vw.tEnd > train.tEnd.get(train.tEnd.size() - 1) &&
                    !train.ids.contains(listWindowsStart.get(i).id) &&
                    (!tmpTraffic.containsKey(vw.node2) ||
                            vw.duration * dataRate + tmpTraffic.get(vw.node2).traffic < tmpTraffic.get(vw.node2).maxTraffic))
                ViableWindows.add(listWindowsStart.get(i));
        }
        double tRem = contactDuration - train.duration;
        VisibilityWindow vw = chooseBest(ViableWindows, tRem);
        return addWindowToTrain(vw, train, tmpTraffic, false);

    }

    /**
     * The segment starts at the later of the window start and the anchor, and ends at the window
     * end or where the remaining duration runs out. Example: request 900, anchor 100, window 50 to
     * 700 gives 100 to 700; the next window 650 to 2000 with anchor 700 gives 700 to 1000, making
     * the span 900. Returns false when no window was chosen.
     */
    private boolean addWindowToTrain(VisibilityWindow vw, TrainWindows train, HashMap<String, trafficGS> tmpTraffic, boolean isFirst) {
        double start = ( isFirst ? mintStart : train.tEnd.get(train.tEnd.size() - 1));
        if (vw != null) {
            train.ids.add(vw.id);
            double tStart = max(vw.tStart, start);
            double tEnd = min(vw.tEnd, contactDuration - train.duration + max(vw.tStart, start));
            train.tStart.add(tStart);
            train.tEnd.add(tEnd);
            // Duration is the span from the first segment's start to the latest end.
            train.duration = train.tEnd.get(train.tEnd.size() - 1) - train.tStart.get(0);
            train.node2.add(vw.node2);
            train.isMA.add(vw.isMA);
            VisibilityWindow n_vw = new VisibilityWindow(vw);
            n_vw.tStart = tStart;
            n_vw.tEnd = tEnd;
            n_vw.duration = tEnd - tStart;
            train.wins.add(n_vw);
            // Only stations present in the map are counted; untracked stations have no limit and
            // no totals.
            if (tmpTraffic.containsKey(vw.node2)) {
                trafficGS tmp = new trafficGS(tmpTraffic.get(vw.node2));
                tmp.nContacts++;
                tmp.timeContacts += tEnd - tStart;
                tmp.traffic += (tEnd - tStart) * dataRate;
                tmpTraffic.put(vw.node2, tmp);
            }
            return true;
        } else
            return false;
    }

    private double min(double a, double b) {
        return a < b ? a : b;
    }

    /**
     * Per-segment data kept in parallel lists, appended together by addWindowToTrain so one index
     * describes one segment; contactID is the repetition index.
     */
    private class TrainWindows {
        int contactID;
        ArrayList<Double> tStart;
        ArrayList<Double> tEnd;
        ArrayList<String> node2;
        double duration;
        ArrayList<Integer> ids;
        ArrayList<Boolean> isMA;
        ArrayList<VisibilityWindow> wins;


        public TrainWindows(int i) {
            this.contactID = i;
            this.duration = 0;
            this.tStart = new ArrayList<>();
            this.tEnd = new ArrayList<>();
            this.node2 = new ArrayList<>();
            this.ids = new ArrayList<>();
            this.isMA = new ArrayList<>();
            this.wins = new ArrayList<>();
        }
    }

    /**
     * Running counters for one ground station; maxTraffic stays infinite when the fact sets no
     * limit.
     */
    private class trafficGS {
        public String name;
        public int nContacts;
        public double timeContacts;
        public double traffic;
        public double maxTraffic;

        public trafficGS(String name) {
            this.name = name;
            this.nContacts = 0;
            this.timeContacts = 0;
            this.traffic = 0;
            this.maxTraffic = Double.POSITIVE_INFINITY;
        }

        /**
         * Copy used so changes in the working traffic map never reach the committed entry.
         */
        public trafficGS(trafficGS t) {
            this.name = t.name;
            this.nContacts = t.nContacts;
            this.timeContacts = t.timeContacts;
            this.traffic = t.traffic;
            this.maxTraffic = t.maxTraffic;
        }
    }

    /**
     * Ranks windows in three classes: used (overlapping) before multiband before plain, and a
     * window both used and multiband counts as used. Within a class a candidate longer than tRem
     * wins if the current best is shorter than tRem or longer than the candidate; a candidate not
     * longer than tRem wins if it ends later. Example: tRem 300, plain best of 200 and plain
     * candidate of 500, the candidate wins. On full ties the earlier window stays.
     */
    protected VisibilityWindow chooseBest(ArrayList<VisibilityWindow> windows, double tRem) {
        if (windows.isEmpty()) return null;
        VisibilityWindow currentBest = windows.get(0);
        for (int i = 1; i < windows.size(); i++) {
            VisibilityWindow testW = windows.get(i);
            if (testW.isOverlapping) {
                if (!currentBest.isOverlapping) currentBest = windows.get(i);
                else {
                    if (testW.duration > tRem) {
                        if (currentBest.duration < tRem) currentBest = windows.get(i);
                        else if (testW.duration < currentBest.duration) currentBest = windows.get(i);
                    } else if (currentBest.tEnd < testW.tEnd) currentBest = windows.get(i);
                }

            } else if (testW.isMultiband) {
                if (!currentBest.isOverlapping) {
                    if (!currentBest.isMultiband) currentBest = windows.get(i);
                    else {
                        if (testW.duration > tRem) {
                            if (currentBest.duration < tRem) currentBest = windows.get(i);
                            else if (testW.duration < currentBest.duration) currentBest = windows.get(i);
                        } else if (currentBest.tEnd < testW.tEnd) currentBest = windows.get(i);

                    }
                }
            } else {
                if (!currentBest.isOverlapping && !currentBest.isMultiband) {
                    if (testW.duration > tRem) {
                        if (currentBest.duration < tRem) currentBest = windows.get(i);
                        else if (testW.duration < currentBest.duration) currentBest = windows.get(i);
                    } else if (currentBest.tEnd < testW.tEnd) currentBest = windows.get(i);
                }
            }

        }
        return currentBest;
    }

    private double max(double a, double b) {
        return a > b ? a : b;
    }

    /**
     * Builds a fresh traffic map with zero counters for each GS-TRAFFIC fact; a max-traffic symbol
     * of nil keeps the limit infinite, anything else is parsed as a double.
     */
    public void getGSTraffic() throws JessException {
        List<Fact> gs_traffic = resource.getQueryBuilder().makeQuery("SCHEDULER::GS-TRAFFIC");
        gsTraffic = new HashMap<>();
        for (Fact v : gs_traffic) {
            String str = v.getSlotValue("id").stringValue(null);
            trafficGS tmp = new trafficGS(str);
            String mt = v.getSlotValue("max-traffic").symbolValue(null);
            if (!mt.equalsIgnoreCase("nil")) {
                tmp.maxTraffic = Double.parseDouble(mt);
            }
            gsTraffic.put(str, tmp);
        }
    }

    class comparetStart implements Comparator<VisibilityWindow> {
        public int compare(VisibilityWindow win1,
                           VisibilityWindow win2) {
            return compare_double(win1.tStart, win2.tStart);
        }
    }

    /**
     * Equal values give 0, and so does any NaN input, since both comparisons are then false.
     */
    private int compare_double(double a, double b) {
        if (a < b)
            return -1; // Neither val is NaN, thisVal is smaller
        if (a > b)
            return 1; // Neither val is NaN, thisVal is larger
        return 0;
    }

    class comparetEnd implements Comparator<VisibilityWindow> {
        public int compare(VisibilityWindow win1,
                           VisibilityWindow win2) {
            return compare_double(win1.tEnd, win2.tEnd);
        }
    }

    /**
     * Writes one GS-TRAFFIC assert per tracked station with the totals gathered during scheduling
     * and evaluates them in one call.
     */
    private void assertGSTraffic() throws JessException {
        String str = "";
        for (String node : gsTraffic.keySet())
            str += "(assert (SCHEDULER::GS-TRAFFIC (traffic " + gsTraffic.get(node).traffic
                    + ") (id " + gsTraffic.get(node).name + ") (num-contacts " + gsTraffic.get(node).nContacts
                    + ")(contact-time " + gsTraffic.get(node).timeContacts + ") (copied no)" + "))\n";
        resource.getRete().eval(str);
    }

    /**
     * Drops windows fully covered by a scheduled segment on the same antenna and position, then
     * replaces each remaining window with the pieces trimVW returns; the result is the window set
     * offered to the next contact.
     */
    public void trimVisibilityWindows(List<VisibilityWindow> vw_sch) {

        allWindows = allWindows.stream()
                .filter(w -> !isDeleted(w, vw_sch))
                .collect(Collectors.toList());
        List<VisibilityWindow> tmpAllWindows = new ArrayList<>();
        for (VisibilityWindow w : allWindows) {
            tmpAllWindows.addAll(trimVW(w, vw_sch));
        }
        allWindows = tmpAllWindows;
    }


    /**
     * Looks only at scheduled segments touching w in time. A segment taken from w itself replaces
     * w with one used copy over exactly that segment, with a new id and the beam index raised for
     * multiple access. Other segments on the same antenna and position cut w in place: overlap at
     * the end shortens it, overlap at the start moves its start, and a segment strictly inside
     * splits it, for example w 0 to 1000 and segment 300 to 600 give 600 to 1000 and 0 to 300.
     */
    private ArrayList<VisibilityWindow> trimVW(VisibilityWindow w, List<VisibilityWindow> vw_sch) {
        ArrayList<VisibilityWindow> ret = new ArrayList<>();
        boolean trimmed = false;
        List<VisibilityWindow> vw_sch2 = vw_sch.stream()
                .filter(v_sc -> !(w.tStart > v_sc.tEnd) &&
                        !(w.tEnd < v_sc.tStart))
                .collect(Collectors.toList());
        for (VisibilityWindow w_sc : vw_sch2) {
            if (w.id == w_sc.id) {
                VisibilityWindow w0 = new VisibilityWindow(w);
                w0.id = windowCounter + 1;
                windowCounter++;
                w0.tStart = w_sc.tStart;
                w0.tEnd = w_sc.tEnd;
                w0.isOverlapping = true;
                w0.isMA = w_sc.isMA;
                if (w_sc.isMA) {
                    w0.node2_beam = w_sc.node2_beam + 1;
                }
                ret.add(w0);
                return ret;
            } else if (w.id != w_sc.id &&
                    w.node2_ant.equals(w_sc.node2_ant) &&
                    w.node2_pos.equals(w_sc.node2_pos)) {
                trimmed = true;
                // A multiple-access segment leaves the shared interval usable by another beam,
                // added as a used copy with the next beam index.
                if (w_sc.isMA) {
                    VisibilityWindow w0 = new VisibilityWindow(w);
                    w0.id = windowCounter + 1;
                    windowCounter++;
                    w0.tStart = max(w_sc.tStart, w0.tStart);
                    w0.tEnd = min(w_sc.tEnd, w0.tEnd);
                    w0.node2_beam = w_sc.node2_beam + 1;
                    w0.isOverlapping = true;
                    w0.isMA = true;
                    ret.add(w0);
                }
                if (w.tStart < w_sc.tStart && w.tEnd <= w_sc.tEnd && w.tEnd > w_sc.tStart) {
                    w.tEnd = w_sc.tStart;
                    if (!ret.contains(w)) ret.add(w);
                }
                if (w.tEnd > w_sc.tEnd && w.tStart <= w_sc.tEnd && w.tStart >= w_sc.tStart) {
                    w.tStart = w_sc.tEnd;
                    if (!ret.contains(w)) ret.add(w);
                }
                if (w.tEnd > w_sc.tEnd && w.tStart < w_sc.tStart) {
                    VisibilityWindow w2 = new VisibilityWindow(w);
                    w.tStart = w_sc.tEnd;
                    if (!ret.contains(w)) ret.add(w);
                    w2.id = this.windowCounter + 1;
                    w2.tEnd = w_sc.tStart;
                    ret.add(w2);
                }
            }
        }
        // A window no scheduled segment shares an antenna and position with passes through
        // unchanged.
        if (!trimmed) ret.add(w);
        return ret;
    }

    /**
     * True when a scheduled segment with another id on the same antenna and position contains w
     * completely, for example w 200 to 300 under a segment 100 to 400.
     */
    private boolean isDeleted(VisibilityWindow w, List<VisibilityWindow> vw_sch) {
        for (VisibilityWindow w_sc : vw_sch) {
            if (w.node2_ant.equals(w_sc.node2_ant) &&
                    w.id != w_sc.id &&
                    w.node2_pos.equals(w_sc.node2_pos) &&
                    w.tStart >= w_sc.tStart &&
                    w.tEnd <= w_sc.tEnd)
                return true;
        }
        return false;
    }

    /**
     * Contacts are asserted before traffic totals; a Jess error is only printed, and the cleanup
     * below still runs. Because the windows and constellation list are cleared, another run has to
     * load windows again.
     */
    public void finalizeScheduling() {
        try {
            resource.getRete().eval(sch_contacts_str);
            assertGSTraffic();
        } catch (JessException e) {
            System.out.println("Error in the scheduler script when asserting scheduled contacts to Jess");
            e.printStackTrace();
        }
        resource.clearCons();
        allWindows.clear();
        listWindowsStart.clear();
    }

    /**
     * Appends the windows and paths of each name returned by getCons without clearing earlier
     * entries.
     */
    public void loadVisibilityWindows() throws IOException {
        for (Object s : resource.getCons()) {
            allWindows.addAll(resource.getVisWin((String) s));
            paths.addAll(resource.getPaths((String) s));
        }
    }

    // Replaces the visibility windows with those kept by the path filtering
    public void applyPathsConditions() throws Exception {
        Paths p = new Paths(this);
        allWindows = p.filterSTK(resource);
    }
}
