@NullMarked
package com.obvavik.ai.data;

import org.jspecify.annotations.NullMarked;
