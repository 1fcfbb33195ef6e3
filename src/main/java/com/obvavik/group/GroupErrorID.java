package com.obvavik.group;

import com.obvavik.base.generator.ErrorID;

/**
 * The errors returned by the group generators.
 */
public enum GroupErrorID implements ErrorID {

  /**
   * A group setting or property has a value that is not allowed.
   */
  INVALID_GROUP_SETTING_PARAMETER(1301);

  private final int id;

  GroupErrorID(int id) {
    this.id = id;
  }

  @Override
  public int id() {
    return this.id;
  }

}
