#!/usr/bin/env python3
"""Builds src/main/res/raw: weather.db, the preset city database (CityPickActivity, Db), and the
main screen's placeholder videos (a one-second solid-colour clip per weather type, made with
ffmpeg when it is installed). Run from the project root: python3 tools/make_raw.py"""
import os, shutil, sqlite3, subprocess

RAW = 'src/main/res/raw'
# _id 0 is the auto-location entry (R.string.auto_locate); 1-32 are shown before any search.
CITIES = [('自动定位', 'zddw', 'zidongdingwei')] + [tuple(c.split(':')) for c in """
北京:bj:beijing 上海:sh:shanghai 广州:gz:guangzhou 深圳:sz:shenzhen 天津:tj:tianjin
重庆:cq:chongqing 杭州:hz:hangzhou 南京:nj:nanjing 武汉:wh:wuhan 成都:cd:chengdu 西安:xa:xian
沈阳:sy:shenyang 哈尔滨:heb:haerbin 长春:cc:changchun 大连:dl:dalian 济南:jn:jinan
青岛:qd:qingdao 郑州:zz:zhengzhou 长沙:cs:changsha 福州:fz:fuzhou 厦门:xm:xiamen
南昌:nc:nanchang 合肥:hf:hefei 苏州:sz:suzhou 昆明:km:kunming 贵阳:gy:guiyang
南宁:nn:nanning 海口:hk:haikou 石家庄:sjz:shijiazhuang 太原:ty:taiyuan 兰州:lz:lanzhou
乌鲁木齐:wlmq:wulumuqi
拉萨:ls:lasa 呼和浩特:hhht:huhehaote 银川:yc:yinchuan 西宁:xn:xining 宁波:nb:ningbo
无锡:wx:wuxi 温州:wz:wenzhou 三亚:sy:sanya 桂林:gl:guilin 珠海:zh:zhuhai 东莞:dg:dongguan
佛山:fs:foshan 烟台:yt:yantai 洛阳:ly:luoyang 保定:bd:baoding 北海:bh:beihai""".split()]
VIDEOS = {'sunny': 'F5A623', 'cloudy': '7FA7C9', 'rainy': '3D5A80', 'rainy_thunder': '4B3F72',
          'snowy': 'DDE6F0', 'fog': 'A9A9A9', 'sandstorm': 'C2A15A', 'overcast': '6B7B8C'}

db = os.path.join(RAW, 'weather.db')
if os.path.exists(db):
    os.remove(db)
con = sqlite3.connect(db)
con.execute('PRAGMA page_size = 1024')
con.execute('CREATE TABLE android_metadata (locale TEXT)')
con.execute("INSERT INTO android_metadata VALUES ('zh_CN')")
con.execute('CREATE TABLE city (_id INTEGER PRIMARY KEY, name TEXT, py TEXT, pinyin TEXT)')
con.executemany('INSERT INTO city VALUES (?, ?, ?, ?)', [(i,) + c for i, c in enumerate(CITIES)])
con.execute('PRAGMA user_version = 1')  # Db.PresetDbHelper opens it at version 1
con.commit()
con.execute('VACUUM')
con.close()

if shutil.which('ffmpeg'):
    for name, colour in VIDEOS.items():
        subprocess.run(['ffmpeg', '-loglevel', 'error', '-y', '-f', 'lavfi', '-i',
                        'color=c=0x%s:s=32x32:r=2:d=1' % colour, '-c:v', 'libx264', '-preset',
                        'veryslow', '-crf', '51', '-pix_fmt', 'yuv420p', '-an', '-map_metadata', '-1',
                        '-movflags', '+faststart', os.path.join(RAW, name + '.mp4')], check=True)
