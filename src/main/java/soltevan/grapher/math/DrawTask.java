/*
 * Runnable base whose subclasses carry a major flag fixed at construction.
 */
package soltevan.grapher.math;

public abstract class DrawTask implements Runnable
{
	private final boolean major;
	
	public DrawTask(boolean major)
	{
		this.major = major;
	}
	
	public boolean isMajor()
	{
		return major;
	}
}
