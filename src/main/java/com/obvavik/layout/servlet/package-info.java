@NullMarked
package com.obvavik.layout.servlet;

import org.jspecify.annotations.NullMarked;
