package com.mivorio.dev453956.app993467;

/**
 * How an episode that is not cached yet is played: streamed, or downloaded first.
 */
public enum PlayerType
{
	STREAM, DOWNLOAD
}
