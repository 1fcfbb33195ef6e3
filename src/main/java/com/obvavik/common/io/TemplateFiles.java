package com.obvavik.common.io;

import java.io.File;

import com.obvavik.common.properties.Settings;

import org.jspecify.annotations.Nullable;

/**
 * The files of a template, in the folder of that name in the folder "template" beside the
 * configuration folder.
 */
public final class TemplateFiles {

  private final File folder;

  public TemplateFiles(String template) {
    File root = new File(Settings.getConfigFolder().getParentFile(), "template");
    this.folder = new File(root, template);
  }

  /**
   * @return the file at that path in the template, or <code>null</code> if there is none.
   */
  public @Nullable File getFile(String path) {
    File file = Files.safeDescendantFile(this.folder, path);
    return file.exists() ? file : null;
  }

}
