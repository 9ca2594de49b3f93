/*
 * Wraps a firmware file as a test case and stamps its create and update dates with the current
 * time when it is constructed.
 */
package com.realsil.sdk.dfu.quality.hrp;

import com.realsil.sdk.dfu.quality.TestCase;

import java.io.File;
import java.util.Date;

public final class HrpCase extends TestCase {
   public File file;

   public HrpCase(File file) {
      this.file = file;
      this.setCreateDate(new Date());
      this.setUpdateDate(new Date());
   }

   public final File getFile() {
      return this.file;
   }

   public final void setFile(File file) {
      this.file = file;
   }
}
