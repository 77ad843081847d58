package scan.coverage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * A feed-forward network read from a plain text file: the number of layers, then for each layer
 * a line "rows cols", its rows of weights and a line of its biases. Hidden layers are tanh, the output is linear.
 */
public class NeuralNetwork {
	private final List<RealMatrix> weights = new ArrayList<>();
	private final List<RealVector> biases = new ArrayList<>();

	public NeuralNetwork(String file) throws IOException {
		Iterator<String> lines = Files.readAllLines(Paths.get(file)).stream().filter(l -> !l.isBlank()).iterator();
		int layers = Integer.parseInt(lines.next().trim());
		for (int l = 0; l < layers; l++) {
			double[] dims = numbers(lines.next());
			double[][] w = new double[(int) dims[0]][];
			for (int r = 0; r < w.length; r++)
				w[r] = numbers(lines.next());
			weights.add(MatrixUtils.createRealMatrix(w));
			biases.add(MatrixUtils.createRealVector(numbers(lines.next())));
		}
	}

	private static double[] numbers(String line) {
		return Arrays.stream(line.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
	}

	public RealVector calculate(RealVector input) {
		RealVector a = input;
		for (int l = 0; l < weights.size(); l++) {
			a = weights.get(l).operate(a).add(biases.get(l));
			if (l < weights.size() - 1)
				a = a.map(Math::tanh);
		}
		return a;
	}
}
