/*
 * A single static flag, false until set, shared by all code in the process.
 */
package lib.runtime.graphics;

/**
 * Raised by GameLauncher for the screen sizes, device models and firmware it lists.
 */
public final class DeviceTweaks
{
    public static boolean needsTweak;
}
