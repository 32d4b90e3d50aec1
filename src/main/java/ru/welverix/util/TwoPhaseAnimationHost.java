/*
 * Receives notice as each of two animation phases ends. SlideToTabAnimation calls the second of
 * these when it finishes.
 */
package ru.welverix.util;

public interface TwoPhaseAnimationHost
{
    void OnFirstAnimationEnd();

    void OnSecondAnimationEnd();
}
