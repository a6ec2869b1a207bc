/*
 * Subclasses the androidx FileProvider without adding or overriding anything.
 */
package cn.garlavik.aq.appcloud;

import androidx.core.content.FileProvider;

public class AhQFileProvider extends FileProvider {

}
