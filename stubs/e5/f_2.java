// Stands in for the CSS parser's selector (library not served); toString gives the selector text.
package e5;

public class f_2 {
	private final String selector;

	f_2(String selector) {
		this.selector = selector;
	}

	@Override
	public String toString() {
		return selector;
	}
}
