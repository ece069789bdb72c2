package mie_u.mach.robot.hitblow;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
