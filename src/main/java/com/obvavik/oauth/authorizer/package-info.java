@NullMarked
package com.obvavik.oauth.authorizer;

import org.jspecify.annotations.NullMarked;
