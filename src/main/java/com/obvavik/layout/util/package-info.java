@NullMarked
package com.obvavik.layout.util;

import org.jspecify.annotations.NullMarked;
