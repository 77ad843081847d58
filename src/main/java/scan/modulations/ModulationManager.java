package scan.modulations;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import scan.Params;

/**
 * Loads the modulation database (Params.modulation_db): one modulation a line,
 * "name levels nb ns1 ns2 ...", the photons per symbol of its BER table; '#' starts a comment line.
 */
public class ModulationManager {
    private final HashMap<String, OpticalModulation> modulations = new HashMap<>();

    public ModulationManager load() throws Exception {
        for (String line : Files.readAllLines(Paths.get(Params.modulation_db))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#"))
                continue;
            double[] ns = Arrays.stream(f, 3, f.length).mapToDouble(Double::parseDouble).toArray();
            OpticalModulation m = new OpticalModulation();
            m.importFromMatlab(f[0], ns, Integer.parseInt(f[1]), Double.parseDouble(f[2]));
            modulations.put(f[0], m);
        }
        return this;
    }
}
