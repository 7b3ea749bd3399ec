/*
 * Maps audio frame positions to bar boundaries and chord roots from a tempo, a meter numerator and
 * an optional list of chord root notes. Bar length in frames is 2,646,000 times the numerator
 * divided by the tempo. A zero tempo disables bars, in which case a caller-supplied loop length
 * decides transitions.
 */
package com.alrenex.chromalink;

final class HarmonyGrid
{
        private final double framesPerBar;
        private final int[] roots;

        HarmonyGrid(double tempo,double numerator,int[] chordRoots)
        {
                if(!Double.isFinite(tempo)||!Double.isFinite(numerator)||tempo<0||numerator<=0)
                        throw new IllegalArgumentException("Nonnegative tempo and positive meter required");
                // Example: tempo 120 with numerator 4 gives 2,646,000 × 4 / 120 = 88,200 frames
                // per bar.
                framesPerBar=tempo>0?2_646_000.0*numerator/tempo:0;
                roots=chordRoots==null?new int[0]:chordRoots.clone();
                // This invariant guarantees that `rootAt` never divides by a zero bar length while
                // roots exist.
                if(framesPerBar==0&&roots.length>0)
                        throw new IllegalArgumentException("Chord map requires a tempo");
                for(int root:roots)
                        if(root<12||root>108)
                                throw new IllegalArgumentException("Invalid chord root");
        }

        boolean nearBarStart(long frame,int windowFrames)
        {
                // True within the first `windowFrames` frames of each bar, with a window of at
                // least 1. Negative frames count as frame 0.
                return framesPerBar>0&&Math.max(0,frame)%framesPerBar<Math.max(1,windowFrames);
        }

        boolean nearTransition(long frame,int windowFrames,int runtimeLoopFrames)
        {
                if(framesPerBar>0)
                        return nearBarStart(frame,windowFrames);
                // `floorMod` keeps negative frames in range when looping without bars.
                return runtimeLoopFrames>0&&Math.floorMod(frame,(long)runtimeLoopFrames)<Math.max(1,windowFrames);
        }

        float rootAt(long frame,float baseFrequency)
        {
                if(roots.length==0)
                        return baseFrequency;
                // Half a frame is added before flooring, and roots cycle per bar. Note 69 yields
                // 440 Hz, and note 57 yields 220 Hz.
                long bar=(long)Math.floor((Math.max(0,frame)+.5)/framesPerBar);
                int note=roots[(int)(bar%roots.length)];
                return (float)(440*Math.pow(2,(note-69)/12.0));
        }
}
