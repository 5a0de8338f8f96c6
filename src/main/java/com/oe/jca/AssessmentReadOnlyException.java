/*
 * Checked exception whose message is the localized text for the given resource key.
 */
package com.oe.jca;

import com.oe.jca.bundles.JcaRes;

public class AssessmentReadOnlyException extends Exception
{
  public AssessmentReadOnlyException (String key)
  {
  	super (JcaRes.get (key));
  }
}
