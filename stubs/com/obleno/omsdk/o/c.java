// Stand-in for the OM SDK's context that a task works on.
package com.obleno.omsdk.o;

public interface c {
}
