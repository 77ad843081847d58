package scan.decisions;

/** A value that a decision may take, with its distance to an architecture's value */
public class DecisionOption {
	private final Object value;
	private double distance;

	public DecisionOption(Object value) { this.value = value; }

	public Object getValue() { return value; }

	public double getDistance() { return distance; }

	public void setDistance(double distance) { this.distance = distance; }
}
