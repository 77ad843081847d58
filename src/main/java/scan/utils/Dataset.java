package scan.utils;

/** Holder of a resource's coverage data set */
public class Dataset {
}
