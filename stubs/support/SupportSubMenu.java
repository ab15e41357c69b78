// The submenu type that the code imports as support.SupportSubMenu: androidx.core's.
package support;

public interface SupportSubMenu extends androidx.core.internal.view.SupportSubMenu {}
