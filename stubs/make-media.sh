#!/usr/bin/env bash
# Makes one test episode for the stand-in server with Debian's ffmpeg: DIR/master.m3u8 naming two
# HLS variants (640x360 and 320x180, 4 s of test picture with AAC audio), DIR/thumb.png and
# DIR/title.txt. Usage: make-media.sh DIR TITLE
set -eu
dir=$1
mkdir -p "$dir"
for size in 640x360 320x180; do
  h=${size#*x}
  mkdir -p "$dir/$h"
  ffmpeg -v error -y -f lavfi -i "testsrc=duration=4:size=$size:rate=25" -f lavfi -i "sine=duration=4" \
    -c:v libx264 -pix_fmt yuv420p -c:a aac -f hls -hls_time 2 -hls_playlist_type vod "$dir/$h/index.m3u8"
done
printf '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=320x180\n180/index.m3u8\n' > "$dir/master.m3u8"
ffmpeg -v error -y -f lavfi -i "testsrc=size=320x180" -frames:v 1 "$dir/thumb.png"
printf '%s\n' "$2" > "$dir/title.txt"
