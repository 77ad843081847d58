/*
 * Declares a class with no fields whose two constructors do no work.
 */
package scan.wrapper;

import java.util.ArrayList;

public class ArchitectureWrapper {

    public ArchitectureWrapper() { }

    public ArchitectureWrapper(ArrayList<Integer> bitstring) {
    }
}
