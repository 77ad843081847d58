package scan.search;

/** Options of the Test strategy: the reference architecture alone */
public class TestOptions extends SearchOptions {
}
