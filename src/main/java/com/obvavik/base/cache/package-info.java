@NullMarked
package com.obvavik.base.cache;

import org.jspecify.annotations.NullMarked;
