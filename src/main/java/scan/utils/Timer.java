package scan.utils;

/** Measures the time elapsed since tic(), in seconds */
public class Timer {
	private long start = System.nanoTime();

	public void tic() { start = System.nanoTime(); }

	public double toc() { return (System.nanoTime() - start) / 1e9; }
}
