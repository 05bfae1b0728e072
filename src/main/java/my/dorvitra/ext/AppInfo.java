package my.dorvitra.ext;

import android.graphics.drawable.Drawable;

/**
 * An installed app offered as a shortcut: its label, package name and icon.
 */
public class AppInfo {
	public String name;
	public String pkg;
	public Drawable icon;
}
