/*
 * One callback, moveBackGroup, passes an int value to its implementer.
 */
package com.app.sesh.Interface;

public interface GroupSatusListner {
    void moveBackGroup(int my_curretnt);
}
