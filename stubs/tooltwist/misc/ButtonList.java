// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import java.util.ArrayList;
import java.util.List;

/** The buttons of a list: each with a function code, a name, a callback and a label. */
public class ButtonList
{
	static class Button
	{
		int code;
		String name, callback, label;
	}

	final List<Button> buttons = new ArrayList<Button>();

	public void add(int code, String name, String callback)
	{
		Button b = new Button();
		b.code = code;
		b.name = name;
		b.callback = callback;
		b.label = name;
		buttons.add(b);
	}

	/** Labels the button added last. */
	public void setLabel(String label)
	{
		buttons.get(buttons.size() - 1).label = label;
	}
}
