package com.ti.utility.filesystem;

/**
 * Locates the installation directories.
 */
public class DirectoryService
{
    public static DirectoryService instance()
    {
        return instance;
    }

    /**
     * The installation directory, which holds cloudagent/: the system property
     * ti.basedir, or the working directory where that is unset.
     * @return the base directory
     */
    public String getBaseDir()
    {
        // The fallback applies only when ti.basedir is unset, and both properties are read on
        // every call.
        return System.getProperty("ti.basedir", System.getProperty("user.dir"));
    }

    private static final DirectoryService instance = new DirectoryService();
}
