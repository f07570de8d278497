/*
 * Subclasses the platform NativeActivity without adding anything; the launcher tests expect this
 * class as the started component.
 */
package se.solbedor;

public class NativeActivity extends android.app.NativeActivity
{
}
