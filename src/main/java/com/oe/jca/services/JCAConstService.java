/*
 * Supplies the JCA-specific constants for IConstService: the document file suffix, the document
 * version range, the short app name and the per-user data directory.
 */
package com.oe.jca.services;

import com.oe.common.services.IConstService;
import com.oe.jca.App;
import com.oe.jca.JcaConst;

import java.io.File;

/**
 * Application constants specific to this application. Other services are
 * available in {@link IConstService} base class.
 */
public class JCAConstService implements IConstService {

  @Override
  public String getDocSuffix() {
    return ".jca.xml";
  }

  @Override
  public int getDocVersionCurrent() {
    return JcaConst.DOC_VERSION_CURRENT;
  }

  /**
   * Minimum and maximum are both 1, so the accepted range is a single version, while the current
   * version comes from JcaConst.
   */
  @Override
  public int getDocVersionMin() {
    return 1;
  }

  @Override
  public int getDocVersionMax() {
    return 1;
  }

  @Override
  public String getAppShortName() {
    return "jca";
  }

  @Override
  public String getUserDataPath() {
    // For example, with home /home/u this gives /home/u/.vendorapp/jca, or jca_demo in demo mode,
    // which keeps demo data apart from normal data.
    return System.getProperty("user.home")
        + File.separator + ".vendorapp"
        + File.separator + "jca" + ( App.isDemoMode() ? "_demo" : "" );
  }

}
