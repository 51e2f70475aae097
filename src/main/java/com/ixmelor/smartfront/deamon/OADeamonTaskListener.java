/*
 * Callback that receives each OADeamonTaskResult delivered for posted tasks.
 */
package com.ixmelor.smartfront.deamon;

public interface OADeamonTaskListener {

  void onResult(OADeamonTaskResult result);
}
