/*
 * Filters STK visibility-window facts in the Jess engine against an architecture's manifest. It
 * loads antennas, users, ground stations, constellations, paths and windows from queries, and
 * keeps only paths ending at one of the architecture's ground stations. It then retracts every
 * STK::VISIBILITY-WINDOW fact and asserts again only the windows that pass all checks. Before
 * checking, a window whose node2-type is GS gets one copy per antenna on its node2-pos satellite,
 * each tagged with that antenna's id. filterSTK resets all instance lists when it starts.
 */
package scan.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jess.Fact;

import scan.Resource;
import scan.elements.Architecture;
import scan.elements.Element;

public class Paths {
	private ArrayList<Antenna> antennas; 
	private ArrayList<Path> paths;
	private ArrayList<String> users;
	private ArrayList<String> gs;
	private ArrayList<String> constellations;
	private ArrayList<VisibilityWindow> visWins;
	
	public Paths() {
		antennas = new ArrayList<Antenna>();
		paths = new ArrayList<Path>();
		users = new ArrayList<String>();
		gs = new ArrayList<String>();
		constellations = new ArrayList<String>();
		visWins = new ArrayList<VisibilityWindow>();
	}
	
	public void filterSTK(Resource resource, Architecture arch) throws Exception {
		initializeDataStructures(resource);
		checkPaths(arch);
		// The windows are already held in visWins, so all of them can be retracted and only the
		// ones that pass are asserted again.
		resource.getRete().eval("(remove STK::VISIBILITY-WINDOW)");
		int n = visWins.size(); // the windows read from STK; the copies added after them are not copied again
		// The size is read on each pass, so copies appended during the loop are checked too.
		for (int i = 0; i < visWins.size(); i++) {
			VisibilityWindow w = visWins.get(i);
			if (i < n)
				duplicateGSVisibilityWindows(w);
			// && stops at the first failed check, so checkAntenna, which sets multiple-bands, runs
			// only for windows that passed the rest.
			if (checkPath(w) && checkUser(w) && checkGS(w) && checkSatellite(w) && checkAntenna(w))
				resource.getRete().assertString(w.toFactString());
		}
	}

	private void initializeDataStructures(Resource resource) throws Exception {
		antennas.clear();
		users.clear();
		gs.clear();
		constellations.clear();
		paths.clear();
		visWins.clear();
		
		List<Fact> antennas_f = resource.getQueryBuilder().makeQuery("MANIFEST::ANTENNA");
		for (Fact f : antennas_f)
			antennas.add(new Antenna(f));

		List<Fact> users_f = resource.getQueryBuilder().makeQuery("MANIFEST::USER");
		for (Fact f : users_f)
			users.add(f.getSlotValue("copy-from").stringValue(null));

		List<Fact> ground_stations_f = resource.getQueryBuilder().makeQuery("MANIFEST::GROUND-STATION");
		for (Fact f : ground_stations_f)
			gs.add(f.getSlotValue("copy-from").stringValue(null));

		List<Fact> constellations_f = resource.getQueryBuilder().makeQuery("MANIFEST::CONSTELLATION");
		for (Fact f : constellations_f)
			constellations.add(f.getSlotValue("name").stringValue(null));

		List<Fact> paths_f = resource.getQueryBuilder().makeQuery("STK::PATH");
		for (Fact f : paths_f)
			paths.add(new Path(f));

		List<Fact> vis_windows_f = resource.getQueryBuilder().makeQuery("STK::VISIBILITY-WINDOW");
		for (Fact f : vis_windows_f)
			visWins.add(new VisibilityWindow(f));

	}

	private void duplicateGSVisibilityWindows(VisibilityWindow w) throws Exception {
		// Only windows whose node2-type is GS are copied.
		if (!((String) w.getVariable("node2-type")).equalsIgnoreCase("GS"))
			return;
		Iterator<Antenna> iter = antennas.iterator();
		while (iter.hasNext()) {
			Antenna ant = iter.next();
			// A window with node2-pos "SAT1", and two antennas whose satellite is "SAT1", gets two
			// copies carrying those antennas' ids.
			if (((String) w.getVariable("node2-pos")).equalsIgnoreCase((String) ant.getVariable("satellite"))) {
				VisibilityWindow copy = new VisibilityWindow(w);
				copy.setVariable("node2-ant", ant.getVariable("id"));
				visWins.add(copy);
			}

		}
	}
	
	/**
	 * Rebuilds paths with only those whose node2 matches a ground station of the architecture,
	 * ignoring case.
	 */
	private void checkPaths(Architecture arch){
		ArrayList<String> ground_stations = (ArrayList<String>) arch.getVariable("ground-stations");
		Iterator<Path> iter = paths.iterator();
		ArrayList<Path> tmpPath = new ArrayList<Path>();
		while (iter.hasNext()) {
			Path p = iter.next();
			String gs = (String) p.getVariable("node2");
			boolean contained = false;
			for (int j = 0; j < ground_stations.size(); j++) {
				if (ground_stations.get(j).equalsIgnoreCase(gs))
					contained = true;
			}
			if (!contained)
				iter.remove();
			else
				tmpPath.add(p);
		}
		paths = tmpPath;
	}

	private boolean checkPath(VisibilityWindow w) {
		// GS windows pass this check. Other windows need a path whose node1-cons and node1 equal
		// the window's node2-cons and node2-pos.
		if (((String) w.getVariable("node2-type")).equalsIgnoreCase("GS"))
			return true;
		Iterator<Path> iter = paths.iterator();
		while (iter.hasNext()) {
			Path p = iter.next();
			String cons2Name = (String) p.getVariable("node1-cons");
			String sat = (String) p.getVariable("node1");
			if (((String) w.getVariable("node2-cons")).equalsIgnoreCase(cons2Name)
					&& ((String) w.getVariable("node2-pos")).equalsIgnoreCase(sat))
				return true;

		}
		return false;
	}
	
	private boolean checkAntenna(VisibilityWindow w) throws Exception {
		String type = (String) w.getVariable("node2-type");
		// A GS window with a null node2-ant fails here.
		if (type.equalsIgnoreCase("GS") && ((String) w.getVariable("node2-ant")) == null)
			return false;

		Iterator<Antenna> iter = antennas.iterator();
		while (iter.hasNext()) {
			Antenna ant = iter.next();
			// GS windows match an antenna by satellite and id; other windows match by
			// constellation name and copy-from. The first match wins and records whether that
			// antenna carries more than one payload.
			if (type.equalsIgnoreCase("GS")) {
				if (((String) w.getVariable("node2-pos")).equalsIgnoreCase((String) ant.getVariable("satellite"))
						&& ((String) w.getVariable("node2-ant")).equalsIgnoreCase((String) ant.getVariable("id"))) {
					w.setVariable("multiple-bands", ant.hasMultiplePays() ? "yes" : "no");
					return true;
				}
			} else {
				if (((String) w.getVariable("node2-cons")).equalsIgnoreCase((String) ant.getVariable("constel-name"))
						&& ((String) w.getVariable("node2-ant"))
								.equalsIgnoreCase((String) ant.getVariable("copy-from"))) {
					w.setVariable("multiple-bands", ant.hasMultiplePays() ? "yes" : "no");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Passes when node1 equals the copy-from of some manifest user, ignoring case.
	 */
	private boolean checkUser(VisibilityWindow w) {
		Iterator<String> iter = users.iterator();
		while (iter.hasNext()) {
			String u = iter.next();
			if (((String) w.getVariable("node1")).equalsIgnoreCase(u))
				return true;
		}
		return false;
	}

	private boolean checkSatellite(VisibilityWindow w) {

		// GS windows pass this check; other windows need node2-cons to name a manifest
		// constellation.
		if (((String) w.getVariable("node2-type")).equalsIgnoreCase("GS"))
			return true;

		Iterator<String> iter = constellations.iterator();
		while (iter.hasNext()) {
			String c = iter.next();
			if (((String) w.getVariable("node2-cons")).equalsIgnoreCase(c))
				return true;
		}
		return false;
	}

	private boolean checkGS(VisibilityWindow w) {
		// Relay windows pass this check; other windows need node2 to equal a manifest ground
		// station's copy-from.
		if (((String) w.getVariable("node2-type")).equalsIgnoreCase("relay"))
			return true;

		Iterator<String> iter = gs.iterator();
		while (iter.hasNext()) {
			String gs = iter.next();
			if (((String) w.getVariable("node2")).equalsIgnoreCase(gs))
				return true;
		}
		return false;
	}

	private class Antenna extends Element {
		public Antenna(Fact f) throws Exception {
			super(f);
		}

		/**
		 * True when the payloads list holds more than one entry.
		 */
		public boolean hasMultiplePays() {
			return ((List) getVariable("payloads")).size() > 1;
		}
	}

	private class Path extends Element {
		public Path(Fact f) throws Exception {
			super(f);
		}
	}

	private class VisibilityWindow extends Element {
		public VisibilityWindow(Fact f) throws Exception {
			super(f);
		}

		/**
		 * Builds a window from another window's variable map, module and template, so copies keep
		 * the original's fact type.
		 */
		public VisibilityWindow(VisibilityWindow w) {
			super(w.getVarMap(), w.getModule(), w.getTemplate());
		}
	}
}
