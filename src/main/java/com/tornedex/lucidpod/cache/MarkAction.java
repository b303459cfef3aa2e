/*
 * Picks which bulk play-state change a MarkEpisodesTask applies.
 */
package com.tornedex.lucidpod.cache;

enum MarkAction {
  MARK_PREV_EPISODES_PLAYED,
  MARK_ALL_EPISODES_NOT_PLAYED
}
