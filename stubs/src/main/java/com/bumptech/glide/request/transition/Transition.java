// Stand-in for Glide's Transition (see com/bumptech/glide/Glide.java for why): the stand-in hands
// resources over without a transition (null).
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
