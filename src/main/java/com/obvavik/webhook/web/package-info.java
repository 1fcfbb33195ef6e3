@NullMarked
package com.obvavik.webhook.web;

import org.jspecify.annotations.NullMarked;
