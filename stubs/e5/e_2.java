// Stands in for the CSS parser's rule (library not served): its selectors and property values.
package e5;

import java.util.List;

public class e_2 {
	private final List<f_2> selectors;
	private final List<d_2> values;

	e_2(List<f_2> selectors, List<d_2> values) {
		this.selectors = selectors;
		this.values = values;
	}

	/** The property values of the rule, in order. */
	public List<d_2> c() {
		return values;
	}

	/** The selectors of the rule. */
	public List<f_2> d() {
		return selectors;
	}
}
