package scan.search;

/** Options of the FullFactorial strategy: the population is the whole enumerated tradespace */
public class FullFactorialOptions extends SearchOptions {
}
