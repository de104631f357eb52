/*
 * Accepts a file only if it is a directory that has a statistics entry and isn't named lo or sit0
 * or starts with dummy.
 */
package net.cyronor.android.g3watchdogpro.net;

import java.io.File;
import java.io.FileFilter;

//------------------------------------------------------------
// NetInterfaceFilter
//------------------------------------------------------------
final class NetInterfaceFilter implements FileFilter {
    @Override
    public final boolean accept( File pathname ) {
        if ( pathname.isDirectory() ) {
            String name = pathname.getName();
            if ( name.equals( "lo" )
                    || name.startsWith( "dummy" )
                    || name.equals( "sit0" )  ) {
                return false;
            }
            // The check is exists() only, so any entry named statistics qualifies.
            File stats = new File( pathname, "statistics" );
            return stats.exists();
        }
        return false;
    }

}
