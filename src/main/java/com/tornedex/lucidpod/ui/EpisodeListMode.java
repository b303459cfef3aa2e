/*
 * REGULAR gives EpisodePagerAdapter two pages; SEARCH_RESULTS gives one.
 */
package com.tornedex.lucidpod.ui;

enum EpisodeListMode
{
	REGULAR,
	SEARCH_RESULTS
}
