/*
 * Checks that Variant and GenericValue list values order item by item and then by length, and that
 * a null Variant converts to the Jess symbol nil.
 */
package scan.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The values of an element's variables: how they compare, and how they go back to Jess. */
public class ElementsTest {

	/**
	 * Returns a mutable ArrayList so the values wrap the same kind of list they would hold in use.
	 */
	private static ArrayList<Object> list(Object... items) { return new ArrayList<>(List.of(items)); }

	@Test
	public void valuesCompareByTheirItemsThenTheirLength() throws Exception {
		Variant ab = new Variant(list("a", "b")), abc = new Variant(list("a", "b", "c")), ac = new Variant(list("a", "c"));
		assertTrue(ab.compareTo(abc) < 0);
		assertTrue(abc.compareTo(ab) > 0);
		assertTrue(ab.compareTo(ac) < 0 && ac.compareTo(ab) > 0);
		// A single value and a list starting with the same item must not compare as equal.
		assertNotEquals(0, ab.compareTo(new Variant("a")));

		GenericValue gab = new GenericValue(list("a", "b"), "multislot"), gabc = new GenericValue(list("a", "b", "c"), "multislot");
		assertTrue(gab.compareTo(new GenericValue(list("a", "c"), "multislot")) < 0);
		assertTrue(gab.compareTo(gabc) < 0);
		assertTrue(gabc.compareTo(gab) > 0);

		// Two variables with the same name and value compare equal.
		assertEquals(0, new Variable("id", "a").compareTo(new Variable("id", "a"))); // no decision
	}

	@Test
	public void aNilValueGoesBackToJessAsNil() throws Exception {
		assertEquals("nil", new Variant(null).toJessValue().toString());
	}
}
