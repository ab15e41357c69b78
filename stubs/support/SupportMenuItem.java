// The menu item type that the code imports as support.SupportMenuItem: androidx.core's.
package support;

public interface SupportMenuItem extends androidx.core.internal.view.SupportMenuItem {}
