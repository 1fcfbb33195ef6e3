@NullMarked
package com.obvavik.ai.config;

import org.jspecify.annotations.NullMarked;
