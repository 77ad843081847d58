/*
 * Schedules a requested number of contacts by chaining time-overlapping visibility windows into
 * trains until each reaches the required contact duration. getGSTraffic must run before schedule,
 * because schedule copies gsTraffic. schedule reads the selected-contact and viable-window facts
 * from the Jess engine, sorts the windows by start time and builds each contact greedily from the
 * earliest allowed start, using chooseBest to pick among candidates. Per-node traffic is counted
 * in a scratch copy while a train is built and merged into gsTraffic only when the contact
 * completes. Used window spans are trimmed away so later contacts cannot reuse them, and
 * assertGSTraffic writes the totals back as facts.
 */
package scan.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jess.Fact;
import jess.JessException;

import scan.Params;
import scan.Resource;

public class Scheduler {
    /**
     * Counts, durations and contact settings below are overwritten by each schedule call from the
     * first SEL-CONTACT fact and the window list.
     */
    int nWindows, nContacts;
    double contactDuration, simDuration;
    String band, service, user;
    double dataRate, minTimeContacts, mintStart;
    /**
     * Per-node traffic totals keyed by node id; null until getGSTraffic has run.
     */
    HashMap<String,trafficGS> gsTraffic;
    ArrayList<VisibilityWindow> listWindowsStart = new ArrayList<>();
    ArrayList<VisibilityWindow> listWindowsEnd;
    
    public Scheduler(){
        // Simulation horizon in seconds, Params.nDays times 86400 seconds per day; 2 days gives
        // 172800.
        simDuration = Params.nDays*86400;
    }
    
    /**
     * Creates one trafficGS per GS-TRAFFIC fact, keyed by its id; a later fact with a duplicate id
     * replaces the earlier one.
     */
    public void getGSTraffic(Resource resource) throws JessException{
        List<Fact> gs_traffic = resource.getQueryBuilder().makeQuery("SCHEDULER::GS-TRAFFIC");
        gsTraffic = new HashMap<>();
        for(Fact v : gs_traffic){
            String str=v.getSlotValue("id").stringValue(null);
            trafficGS tmp= new trafficGS(str);
            String mt = v.getSlotValue("max-traffic").symbolValue(null);
            // A max-traffic of "nil" leaves the limit at positive infinity, so that node never
            // fails the traffic check.
            if (!mt.equalsIgnoreCase("nil"))
                tmp.maxTraffic = Double.parseDouble(mt);
            gsTraffic.put(str, tmp);
        }
    }
    /**
     * All asserts are concatenated and run in a single eval; gsTraffic must already be filled by
     * getGSTraffic, or keySet is called on null.
     */
    public void assertGSTraffic(Resource resource) throws JessException{
        String str="";
        for (String node :gsTraffic.keySet()){
            str+="(assert (SCHEDULER::GS-TRAFFIC (traffic "+gsTraffic.get(node).traffic+") (id "+gsTraffic.get(node).name+")"
                    + " (num-contacts "+gsTraffic.get(node).nContacts+")(contact-time "+gsTraffic.get(node).timeContacts+") (copied no)))\n";
        }
        resource.getRete().eval(str);
    }
    public void schedule(Resource resource) throws JessException
    {
        /*
        Builds each contact as a train of consecutive viable windows, starting from the earliest
        available start time, and asserts the resulting scheduled contacts
        */
        List<Fact> sel_contacts=resource.getQueryBuilder().makeQuery("SCHEDULER::SEL-CONTACT");
        nContacts = sel_contacts.size();
       // Every contact setting comes from the first SEL-CONTACT fact only; an empty query result
       // makes get(0) throw.
       contactDuration = sel_contacts.get(0).getSlotValue("init-duration").floatValue(null);
       minTimeContacts = sel_contacts.get(0).getSlotValue("time-between").floatValue(null);
       band = sel_contacts.get(0).getSlotValue("band").stringValue(null);
       user=sel_contacts.get(0).getSlotValue("user").stringValue(null);
       service = sel_contacts.get(0).getSlotValue("service").stringValue(null);
       dataRate = sel_contacts.get(0).getSlotValue("contact-data-rate").floatValue(null);
       // The window list is a field reused across calls, so old windows must be cleared before
       // reloading.
       listWindowsStart.clear();
       
       List<Fact> via_winds=resource.getQueryBuilder().makeQuery("SCHEDULER::VIABLE-WINDOW");
       for (Fact v: via_winds){
           double tStart=(v.getSlotValue("tStart").floatValue(null));
           double tEnd=(v.getSlotValue("tEnd").floatValue(null));
           int id=(v.getSlotValue("id").intValue(null));
           // Flags are true only for "yes" (or "MA" for the scheme), compared case-insensitively;
           // any other value counts as false.
           boolean isMultiband = v.getSlotValue("multiple-bands").stringValue(null).equalsIgnoreCase("yes");
           boolean isOverlapping = v.getSlotValue("overlapping").stringValue(null).equalsIgnoreCase("yes");
           boolean isMA = v.getSlotValue("MA-scheme").stringValue(null).equalsIgnoreCase("MA");
           String node2 = v.getSlotValue("node2-pos").stringValue(null);
           listWindowsStart.add(new VisibilityWindow(id,tStart,tEnd,isMultiband,isOverlapping,node2,isMA));
       }    
       nWindows = listWindowsStart.size();
       // With no viable windows, nothing is evaluated and no contacts are asserted.
       if(nWindows>0)
       {
           // Start order is required: deletePassed strips only from the front, and findNextStart
           // returns the first later start it meets.
           Collections.sort(listWindowsStart, new comparetStart());
           mintStart=listWindowsStart.get(0).tStart;
           String contacts="";
           for (int i=0;i<nContacts;i++){
                TrainWindows train=new TrainWindows(i);
                boolean successSchedule = true;
                // Scratch copy so a failed train leaves gsTraffic untouched; entries are shared
                // objects, but addWindowToTrain replaces them with copies instead of mutating
                // them.
                HashMap<String, trafficGS> tmpTraffic = new HashMap<>();
                tmpTraffic.putAll(gsTraffic);
                // Building stops when the train is long enough, the start passes the horizon, or
                // no windows remain.
                while(train.duration<contactDuration && mintStart<simDuration&& successSchedule && listWindowsStart.size()>0){
                    boolean successAppend;
                    // The first window must cover mintStart; each later one must cover the train's
                    // current end.
                    if(train.ids.size()==0)
                        successAppend=pickFirstWindow(train,mintStart, tmpTraffic);
                    else
                        successAppend=pickNextWindow(train,mintStart,tmpTraffic );
                    if (!successAppend)
                    {
                        // On a dead end, the whole train is discarded and restarted from the next
                        // window start, with a fresh traffic copy.
                        mintStart = findNextStart(listWindowsStart,train);
                        deletePassed(listWindowsStart,mintStart);
                        train = new TrainWindows(i);
                        tmpTraffic = new HashMap<>();
                        tmpTraffic.putAll(gsTraffic);
                    }
                }
                // A train that stopped short, e.g. because the start ran past simDuration,
                // produces no contact for index i.
                if(train.duration>=contactDuration)
                {
                    successSchedule = true;
                    // The next contact may not start before this train's end plus the required
                    // gap; an end at 1000 with time-between 300 gives 1300.
                    mintStart=train.tEnd.get(train.tEnd.size()-1)+minTimeContacts;
                    contacts+=assertNewContact(train,true);
                    // The used spans are removed first, then the traffic is committed, then
                    // windows ending before the new start are dropped.
                    trimViableWindows(train,listWindowsStart);
                    gsTraffic.putAll(tmpTraffic);
                    deletePassed(listWindowsStart,mintStart);
                }
                else{
                    successSchedule = false;
                }
            }
           // All scheduled contacts are asserted together in one eval.
           resource.getRete().eval(contacts);
       }
    }
    /**
     * Stops at the first window ending at or after timeEnd, so only a leading run of finished
     * windows is removed.
     */
    private void deletePassed(ArrayList<VisibilityWindow> listWindowsStart2, double timeEnd) {
        while(listWindowsStart2.size()>0 && listWindowsStart2.get(0).tEnd<timeEnd)
            listWindowsStart2.remove(0);
        
    }

    /**
     * Emits one SCH-CONTACT per window in the train, all with the same contact id; data volume is
     * the rate times the segment length, so a rate of 10 over 600 s gives 6000.
     */
    private String assertNewContact(TrainWindows train, boolean b) 
    {
        String str="";
        for(int i=0;i<train.ids.size();i++)
        {
            str+="(assert (SCHEDULER::SCH-CONTACT (id "+ train.contactID+") (window-id "+train.ids.get(i)
                    + ")(service "+service+") (band "+band+")"
                    + " (data-rate "+dataRate+")(contact-data-rate "+dataRate+")(tStart "+train.tStart.get(i)
                    + ")\t(tEnd "+train.tEnd.get(i)+")"
                    + "(traffic-accounted no) (MA-scheme "+(train.isMA.get(i)?"MA":"SA")+") (data-volume "
                    + dataRate*(train.tEnd.get(i)-train.tStart.get(i))+")))\n";
        }
        return str;
    }

    /**
     * Each used window is replaced by the parts outside its used segment; window 100–900 used for
     * 300–500 leaves 100–300 and 500–900, both keeping the original id and flags.
     */
    private void trimViableWindows(TrainWindows train, ArrayList<VisibilityWindow> listWindowsStart2)
    {
        for(int i=0;i<train.ids.size();i++)
        {
            for(int j=0;j<listWindowsStart2.size();j++)
            {
                if(train.ids.get(i)==listWindowsStart2.get(j).id)
                {
                    VisibilityWindow tmp1=listWindowsStart2.remove(j);
                    if (tmp1.tStart < train.tStart.get(i))
                    {
                        VisibilityWindow tmp=new VisibilityWindow(tmp1);
                        tmp.tEnd=train.tStart.get(i);
                        tmp.duration=tmp.tEnd-tmp.tStart;
                        listWindowsStart2.add(j,tmp);
                    }
                    if(tmp1.tEnd>train.tEnd.get(i))
                    {
                        VisibilityWindow tmp=new VisibilityWindow(tmp1);
                        tmp.tStart=train.tEnd.get(i);
                        tmp.duration = tmp.tEnd-tmp.tStart;
                        listWindowsStart2.add(j,tmp);
                    }
                }
            }
        }
    }

    /**
     * Returns the first window start after the train's last end, or after mintStart when the train
     * is empty; with none left it returns simDuration, which ends the building loop.
     */
    private double findNextStart(ArrayList<VisibilityWindow> listWindowsStart, TrainWindows train) 
    {
        if (train.ids.size()>0)
        {
            for(int i=0;i<listWindowsStart.size();i++)
            {
                if(listWindowsStart.get(i).tStart>train.tEnd.get(train.tEnd.size()-1))
                    return listWindowsStart.get(i).tStart;
            }
        }
        else{
            for(int i=0;i<listWindowsStart.size();i++)
            {
                if(listWindowsStart.get(i).tStart>mintStart)
                    return listWindowsStart.get(i).tStart;
            }
        }
        return simDuration;
    }

    /**
     * Candidates cover mintStart, are not already in the train, and either have no traffic record
     * or keep full-window volume plus current traffic below the limit; a 400 s window at rate 10
     * adds 4000.
     */
    private boolean pickFirstWindow(TrainWindows train, double mintStart, HashMap<String, trafficGS> tmpTraffic) {
        ArrayList<VisibilityWindow> ViableWindows = new ArrayList<>();
        for(int i=0;i<listWindowsStart.size();i++){
            VisibilityWindow vw = listWindowsStart.get(i);
            if(vw.tStart<=mintStart && vw.tEnd>mintStart && !train.ids.contains(listWindowsStart.get(i).id)
                    && (!tmpTraffic.containsKey(vw.node2)||vw.duration*dataRate+tmpTraffic.get(vw.node2).traffic<tmpTraffic.get(vw.node2).maxTraffic))
                ViableWindows.add(listWindowsStart.get(i));
        }
        double tRem = contactDuration - train.duration;
        VisibilityWindow vw = chooseBest(ViableWindows,tRem);
        return addWindowToTrain(vw,train,tmpTraffic,true);
    }

    /**
     * Candidates must straddle the train's current end, so the chain continues without a gap.
     */
    private boolean pickNextWindow(TrainWindows train, double mintStart, HashMap<String, trafficGS> tmpTraffic) 
    {
        ArrayList<VisibilityWindow> ViableWindows = new ArrayList<>();
        for(int i=0;i<listWindowsStart.size();i++){
            VisibilityWindow vw = listWindowsStart.get(i);
            if(vw.tStart<=train.tEnd.get(train.tEnd.size()-1) && vw.tEnd>train.tEnd.get(train.tEnd.size()-1) &&
                    !train.ids.contains(listWindowsStart.get(i).id)
                    && (!tmpTraffic.containsKey(vw.node2)||vw.duration*dataRate+tmpTraffic.get(vw.node2).traffic<tmpTraffic.get(vw.node2).maxTraffic))
                ViableWindows.add(listWindowsStart.get(i));
        }
        double tRem = contactDuration - train.duration;
        VisibilityWindow vw = chooseBest(ViableWindows,tRem);
        return addWindowToTrain(vw,train,tmpTraffic,false);
    }
    
    /**
     * Returns false only when chooseBest found no window; otherwise it appends a clipped segment
     * and updates the scratch traffic.
     */
    private boolean addWindowToTrain(VisibilityWindow vw, TrainWindows train, HashMap<String, trafficGS> tmpTraffic, boolean isFirst) {
        double start = isFirst?mintStart:train.tEnd.get(train.tEnd.size()-1);
        if (vw != null)
        {
            train.ids.add(vw.id);
            train.tStart.add(Math.max(vw.tStart,start));
            // The segment ends at the window end or once the remaining time is used; with
            // contactDuration 600, duration 200, start 1000 and window 900–2000, the segment is
            // 1000–1400.
            train.tEnd.add(Math.min(vw.tEnd, contactDuration-train.duration+Math.max(vw.tStart,start)));
            // Duration is measured from the train's first start, which is valid because
            // consecutive segments touch.
            train.duration = train.tEnd.get(train.tEnd.size()-1) - train.tStart.get(0);
            train.node2.add(vw.node2);
            train.isMA.add(vw.isMA);
            if (tmpTraffic.containsKey(vw.node2)){
                // Copying before updating keeps the shared gsTraffic object unchanged until the
                // contact is committed.
                trafficGS tmp = new trafficGS(tmpTraffic.get(vw.node2));
                double used = train.tEnd.get(train.tEnd.size()-1)-train.tStart.get(train.tStart.size()-1);
                tmp.nContacts++;
                tmp.timeContacts+=used;
                tmp.traffic+=used*dataRate;
                tmpTraffic.put(vw.node2,tmp);
            }
            return true;
        }
        return false;
    }

/*
Choose the most convenient window to add to the train:
- Overlapping windows are preferred over multi-band windows, which are preferred over single band windows.
- Among windows of the same kind, a window longer than the remaining time is preferred, the shortest such one;
  otherwise the window ending latest is chosen.
*/
    protected VisibilityWindow chooseBest(ArrayList<VisibilityWindow>windows, double tRem) {
        // An empty candidate list yields null, which the caller turns into a failed append.
        if(windows.size()==0)
            return null;
        VisibilityWindow currentBest = windows.get(0);
        for (int i=1;i<windows.size();i++)
        {
            VisibilityWindow testW = windows.get(i);
            if (testW.isOverlapping)
            {
                if(!currentBest.isOverlapping){
                    currentBest = windows.get(i);
                }
                else{
                    // With tRem 300, a current window of 200 s loses to a test window of 500 s;
                    // between two windows longer than tRem, the shorter one wins.
                    if (testW.duration>tRem)
                    {
                        if(currentBest.duration<tRem){
                            currentBest = windows.get(i);
                        }
                        else{
                            if(testW.duration<currentBest.duration){
                                currentBest = windows.get(i);
                            }
                        }
                    }
                    else{
                        // A test window not longer than tRem replaces the current one only if the
                        // current one is also short and ends earlier.
                        if(currentBest.duration<tRem && currentBest.tEnd<testW.tEnd)
                            currentBest = windows.get(i);
                    }
                }
            }
            else{
                // A multi-band window never displaces an overlapping current best.
                if(testW.isMultiband){
                    if (!currentBest.isOverlapping){
                        if(!currentBest.isMultiband){
                            currentBest = windows.get(i);
                        }
                        else{
                            if( testW.duration>tRem)
                            {
                                if(currentBest.duration<tRem){
                                    currentBest = windows.get(i);
                                }
                                else{
                                    if(testW.duration<currentBest.duration){
                                        currentBest = windows.get(i);
                                    }
                                }
                            }
                            else{
                                if(currentBest.duration<tRem && currentBest.tEnd<testW.tEnd)
                                    currentBest = windows.get(i);
                            }
                        }
                    }
                }
                else{
                    // A single-band window competes only against a current best that is neither
                    // overlapping nor multi-band.
                    if (!currentBest.isOverlapping && !currentBest.isMultiband){
                        if( testW.duration>tRem)
                        {
                            if(currentBest.duration<tRem){
                                currentBest = windows.get(i);
                            }
                            else{
                                if(testW.duration<currentBest.duration){
                                    currentBest = windows.get(i);
                                }
                            }
                        }
                        else{
                            if(currentBest.duration<tRem && currentBest.tEnd<testW.tEnd)
                                currentBest = windows.get(i);
                        }
                    }
                }
            }
        }
        return currentBest;
    }

/**
 * Duration is stored rather than computed, so code that changes tStart or tEnd must reset it, as
 * trimViableWindows does.
 */
private class VisibilityWindow {
       int id;
       double tStart,tEnd,duration;
       String node2;
       boolean isMultiband,isOverlapping,isMA;
       public VisibilityWindow(int id, double start,double end,boolean multiband,boolean overlaps,String node2, boolean isMA){
           this.id=id;
           this.tStart=start;
           this.tEnd=end;
           this.duration=end-start;
           this.isMultiband=multiband;
           this.isOverlapping=overlaps;
           this.node2 = node2;
           this.isMA = isMA;
       }
       
       /**
        * Copy constructor used to build trimmed pieces without altering the removed window.
        */
       public VisibilityWindow(VisibilityWindow vw){
           this.id = vw.id;
           this.tStart = vw.tStart;
           this.tEnd = vw.tEnd;
           this.duration = vw.duration;
           this.isMultiband = vw.isMultiband;
           this.isOverlapping = vw.isOverlapping;
           this.node2 = vw.node2;
           this.isMA = vw.isMA;
       }
   }

/**
 * Parallel lists hold one entry per chained window, all at the same index; duration spans from the
 * first start to the last end.
 */
private class TrainWindows {
    int contactID;
    ArrayList<Double> tStart,tEnd;
    ArrayList<String> node2;
    double duration;
    ArrayList<Integer> ids;
    ArrayList<Boolean> isMA;

    public TrainWindows(int i) 
    {
        this.contactID=i;
        this.duration=0;
        this.tStart=new ArrayList<>();
        this.tEnd=new ArrayList<>();
        this.node2 = new ArrayList<>();
        this.ids=new ArrayList<>();
        this.isMA=new ArrayList<>();
    }
}

/**
 * Running totals for one node; the infinite default limit means unlimited nodes always pass the
 * traffic check.
 */
private class trafficGS{
    public String name;
    public int nContacts;
    public double timeContacts;
    public double traffic;
    public double maxTraffic;
    public trafficGS(String name){
        this.name=name;
        nContacts=0;
        timeContacts=0;
        traffic=0;    
        maxTraffic=Double.POSITIVE_INFINITY;
    }
    /**
     * Copy constructor that lets scratch updates leave the original totals intact.
     */
    public trafficGS(trafficGS t){
        name=t.name;
        nContacts=t.nContacts;
        timeContacts=t.timeContacts;
        traffic=t.traffic;
        maxTraffic=t.maxTraffic;
    }
}

/**
 * Orders windows by ascending start time.
 */
static class comparetStart implements Comparator<VisibilityWindow> {
    @Override
    public int compare(VisibilityWindow win1, VisibilityWindow win2) {
        return  Double.compare(win1.tStart,win2.tStart);
    }
}

/**
 * Orders windows by ascending end time.
 */
static class comparetEnd implements Comparator<VisibilityWindow> {
    @Override
    public int compare(VisibilityWindow win1, VisibilityWindow win2) {
        return  Double.compare(win1.tEnd,win2.tEnd);
    }
}

}
