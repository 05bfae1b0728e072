// Stands in for the CSS parser's property value (library not served): property name and value.
package e5;

public class d_2 {
	private final String property;
	private final String value;

	d_2(String property, String value) {
		this.property = property;
		this.value = value;
	}

	/** The property name, e.g. "font-size". */
	public String a() {
		return property;
	}

	/** The value as written, e.g. "0px". */
	public String b() {
		return value;
	}
}
