@NullMarked
package com.obvavik.db.oauth;

import org.jspecify.annotations.NullMarked;
