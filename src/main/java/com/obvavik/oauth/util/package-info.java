@NullMarked
package com.obvavik.oauth.util;

import org.jspecify.annotations.NullMarked;
