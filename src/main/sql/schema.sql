-- Question bank shipped as assets/picture/fund.db (built by make-db.sh from this file and data.sql).
-- exam: chapter practice; zhenti: past papers; zhentimoni: mock papers. Same columns in all three:
-- mode 1 single (modename 单项选择题 or 组合选择题), 2 true/false (answer 1 正确, 2 错误), 3 multiple,
-- 4 multiple (不定项), 5 open (answer 0); multiple answers are the option numbers as ascending digits (134 = ACD).
-- myanswer -1 = unanswered, else the same encoding; fav 1 = favourite; exe 99 = has cloud notes.
-- linkid -1 = standalone, else the quesid of the group's head row (linkid=quesid), whose topquestion is the shared stem.
-- zhangjie: exam = child chapter class.classid, papers = zhenticlass.classid; fatherid: exam = chapter group classid.
PRAGMA page_size=1024;
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE exam (id INTEGER PRIMARY KEY, quesid INTEGER NOT NULL, bankid INTEGER DEFAULT 0,
  zhangjie INTEGER DEFAULT 0, fatherid INTEGER DEFAULT 0, linkid INTEGER DEFAULT -1, mode INTEGER DEFAULT 1,
  modename TEXT DEFAULT '', topquestion TEXT DEFAULT '', question TEXT DEFAULT '', qa TEXT DEFAULT '',
  qb TEXT DEFAULT '', qc TEXT DEFAULT '', qd TEXT DEFAULT '', qe TEXT DEFAULT '', answer INTEGER DEFAULT 0,
  explan TEXT DEFAULT '', myanswer INTEGER DEFAULT -1, fav INTEGER DEFAULT 0, exe INTEGER DEFAULT 0);
CREATE TABLE zhenti (id INTEGER PRIMARY KEY, quesid INTEGER NOT NULL, bankid INTEGER DEFAULT 0,
  zhangjie INTEGER DEFAULT 0, fatherid INTEGER DEFAULT 0, linkid INTEGER DEFAULT -1, mode INTEGER DEFAULT 1,
  modename TEXT DEFAULT '', topquestion TEXT DEFAULT '', question TEXT DEFAULT '', qa TEXT DEFAULT '',
  qb TEXT DEFAULT '', qc TEXT DEFAULT '', qd TEXT DEFAULT '', qe TEXT DEFAULT '', answer INTEGER DEFAULT 0,
  explan TEXT DEFAULT '', myanswer INTEGER DEFAULT -1, fav INTEGER DEFAULT 0, exe INTEGER DEFAULT 0);
CREATE TABLE zhentimoni (id INTEGER PRIMARY KEY, quesid INTEGER NOT NULL, bankid INTEGER DEFAULT 0,
  zhangjie INTEGER DEFAULT 0, fatherid INTEGER DEFAULT 0, linkid INTEGER DEFAULT -1, mode INTEGER DEFAULT 1,
  modename TEXT DEFAULT '', topquestion TEXT DEFAULT '', question TEXT DEFAULT '', qa TEXT DEFAULT '',
  qb TEXT DEFAULT '', qc TEXT DEFAULT '', qd TEXT DEFAULT '', qe TEXT DEFAULT '', answer INTEGER DEFAULT 0,
  explan TEXT DEFAULT '', myanswer INTEGER DEFAULT -1, fav INTEGER DEFAULT 0, exe INTEGER DEFAULT 0);
-- Chapter tree: groups have fatherclassid = subject (1..3) and haschild 1; children have fatherclassid = group classid.
CREATE TABLE class (id INTEGER PRIMARY KEY, classid INTEGER NOT NULL, fatherclassid INTEGER NOT NULL,
  title TEXT NOT NULL, num INTEGER DEFAULT 0, haschild INTEGER DEFAULT 0, sortid INTEGER DEFAULT 0);
-- Papers: mode 1 past (ClassListFragmentA, zhenti), mode 0 mock (ClassListFragmentB, zhentimoni); area = areacode.
CREATE TABLE zhenticlass (id INTEGER PRIMARY KEY, classid INTEGER NOT NULL, fatherclassid INTEGER NOT NULL,
  mode INTEGER NOT NULL, area INTEGER DEFAULT -1, title TEXT NOT NULL, num INTEGER DEFAULT 0, sortid INTEGER DEFAULT 0);
CREATE TABLE area (id INTEGER PRIMARY KEY, areacode INTEGER NOT NULL, areaname TEXT NOT NULL);
CREATE TABLE area2 (id INTEGER PRIMARY KEY, areacode INTEGER NOT NULL, areaname TEXT NOT NULL);
-- Intensive practice: classid = subject, chapter = the Page_Topic mode (its mode%100 picks the query), sizes = count.
CREATE TABLE qianghua3 (id INTEGER PRIMARY KEY, classid INTEGER NOT NULL, chapter INTEGER NOT NULL,
  title TEXT NOT NULL, sizes INTEGER DEFAULT 0);
-- Outline pages cached by Page_Daganginfo.
CREATE TABLE dagang (id INTEGER PRIMARY KEY, classid INTEGER, title TEXT, content TEXT);
-- Exam records written by Page_Exam3: class = subject, score, time "H:MM:SS", datetime, data "id,answer|...".
CREATE TABLE examresult3 (id INTEGER PRIMARY KEY, class INTEGER, score REAL, time TEXT,
  datetime TEXT, data TEXT);
