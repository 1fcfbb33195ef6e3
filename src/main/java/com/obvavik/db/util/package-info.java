@NullMarked
package com.obvavik.db.util;

import org.jspecify.annotations.NullMarked;
