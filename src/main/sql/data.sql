-- Invented sample rows. Ids: chapter group = subject*100+n, child = group*10+n (fatherid = zhangjie/10);
-- quesid = subject*1000+n in exam, +10000 in zhenti, +20000 in zhentimoni; paper classid 5sp (past) or 6sp (mock), p = paper.
INSERT INTO android_metadata VALUES('en_US');
INSERT INTO area(areacode,areaname) VALUES(-1,'全国'),(11,'北京'),(31,'上海'),(44,'广东');
INSERT INTO area2 SELECT * FROM area;
INSERT INTO class(classid,fatherclassid,title) VALUES
(101,1,'第一章 金融市场与资产管理行业'),(1011,101,'金融市场概述'),(1012,101,'资产管理行业'),
(102,1,'第二章 证券投资基金概述'),(1021,102,'基金的概念与特点'),(1022,102,'基金的分类'),
(103,1,'第三章 基金监管与职业道德'),(1031,103,'基金监管体系'),(1032,103,'基金职业道德'),
(201,2,'第一章 投资管理基础'),(2011,201,'财务报表分析'),(2012,201,'货币时间价值'),
(202,2,'第二章 权益投资'),(2021,202,'股票估值'),(2022,202,'行业分析'),
(203,2,'第三章 固定收益投资'),(2031,203,'债券基础'),(2032,203,'利率与久期'),
(301,3,'第一章 股权投资基金概述'),(3011,301,'基本概念'),(3012,301,'参与主体'),
(302,3,'第二章 募集与设立'),(3021,302,'基金募集'),(3022,302,'组织形式'),
(303,3,'第三章 投资与退出'),(3031,303,'投资决策'),(3032,303,'项目退出');
UPDATE class SET haschild=(fatherclassid<10), sortid=classid;
-- One row per mode per subject; 1001-1003 are a linked group whose stem is 1001's topquestion.
INSERT INTO exam(quesid,zhangjie,linkid,mode,modename,question,qa,qb,qc,qd,qe,answer,explan) VALUES
(1001,1032,1001,1,'单项选择题','张某的行为属于（ ）。','“老鼠仓”违法行为','正常的个人投资','合规的投资建议','信息披露行为','',1,'利用未公开信息为自己或他人交易，属于俗称“老鼠仓”的违法行为。'),
(1002,1032,1001,1,'单项选择题','张某首先违反的职业道德规范是（ ）。','专业审慎','守法合规','客户至上','忠诚尽责','',2,'利用未公开信息交易违反法律法规，首先违反守法合规。'),
(1003,1032,1001,3,'多项选择题','对张某的行为，监管机构可以采取的措施有（ ）。','责令改正','没收违法所得','处以罚款','奖励基金公司','',123,'监管机构可以依法责令改正、没收违法所得并处以罚款。'),
(1004,1011,-1,1,'单项选择题','金融市场按照交易工具的期限可以分为（ ）。','货币市场和资本市场','一级市场和二级市场','现货市场和衍生品市场','场内市场和场外市场','',1,'按交易工具的期限，金融市场分为货币市场和资本市场。'),
(1005,1011,-1,2,'判断题','直接融资是指资金需求方通过商业银行获得资金。','','','','','',2,'通过商业银行获得资金属于间接融资；直接融资通过金融市场发行证券。'),
(1006,1012,-1,1,'组合选择题','下列属于资产管理机构的有（ ）。<br>Ⅰ.基金管理公司<br>Ⅱ.证券公司资产管理子公司<br>Ⅲ.保险资产管理公司<br>Ⅳ.证券交易所','Ⅰ、Ⅱ','Ⅰ、Ⅱ、Ⅲ','Ⅱ、Ⅲ、Ⅳ','Ⅰ、Ⅱ、Ⅲ、Ⅳ','',2,'证券交易所是交易场所，不是资产管理机构。'),
(1007,1012,-1,4,'不定项选择题','资产管理业务的特点包括（ ）。','受人之托','代人理财','保本保收益','卖者尽责、买者自负','',124,'资产管理业务受人之托、代人理财，不得承诺保本保收益。'),
(1008,1021,-1,1,'单项选择题','根据下图，该基金在观察期内的净值（ ）。<img src="http://img.example/pic/a1.png">','持续上涨','持续下跌','先涨后跌','保持不变','',3,'图中基金净值先上升后回落。'),
(1009,1021,-1,3,'多项选择题','证券投资基金的特点有（ ）。','集合理财、专业管理','组合投资、分散风险','利益共享、风险共担','保证收益','严格监管、信息透明',1235,'基金不保证收益，其余均为基金的特点。'),
(1010,1022,-1,2,'判断题','开放式基金的份额总额固定，存续期内不能申购赎回。','','','','','',2,'份额固定、不能申购赎回的是封闭式基金。'),
(1011,1031,-1,1,'单项选择题','我国公募基金的法定监管机构是（ ）。','中国人民银行','中国证监会','中国基金业协会','证券交易所','',2,'中国证监会依法监管基金市场，基金业协会是自律组织。'),
(1012,1031,-1,5,'简答题','简述基金托管人的主要职责。','','','','','',0,'基金托管人负责保管基金财产、办理清算交割、监督基金管理人投资运作、复核基金净值等。'),
(2001,2011,-1,1,'单项选择题','反映企业在某一特定日期财务状况的报表是（ ）。','资产负债表','利润表','现金流量表','所有者权益变动表','',1,'资产负债表反映特定日期的财务状况，利润表反映一定期间的经营成果。'),
(2002,2012,-1,2,'判断题','利率为正时，一笔资金的终值大于其现值。','','','','','',1,'利率为正时资金随时间增值，体现货币时间价值，与基金投资收益计算相关。'),
(2003,2021,-1,3,'多项选择题','常用的股票相对价值估值方法有（ ）。','市盈率法','市净率法','股利贴现模型','企业价值倍数法','',124,'股利贴现模型属于绝对估值法，其余为相对估值法。'),
(2004,2031,-1,4,'不定项选择题','影响债券价格的因素有（ ）。','市场利率','信用风险','剩余期限','发行人办公地点','',123,'市场利率、信用风险和剩余期限都会影响债券基金持有的债券价格。'),
(2005,2032,-1,5,'简答题','简述久期的含义。','','','','','',0,'久期是债券现金流的加权平均到期时间，衡量债券价格对利率变动的敏感程度。'),
(3001,3011,-1,1,'单项选择题','股权投资基金主要投资于（ ）。','未上市企业股权','国债','银行存款','外汇','',1,'股权投资基金主要投资于未上市企业股权，待企业成长后退出获利。'),
(3002,3021,-1,2,'判断题','私募基金可以向不特定对象公开宣传推介。','','','','','',2,'私募基金只能向合格投资者非公开募集。'),
(3003,3022,-1,3,'多项选择题','股权投资基金常见的组织形式有（ ）。','公司型','合伙型','信托（契约）型','个体工商户型','',123,'股权投资基金的组织形式有公司型、合伙型和信托（契约）型。'),
(3004,3031,-1,4,'不定项选择题','股权投资基金的尽职调查通常包括（ ）。','业务尽职调查','财务尽职调查','法律尽职调查','投资者爱好调查','',123,'尽职调查一般包括业务、财务和法律三个方面。'),
(3005,3032,-1,5,'简答题','简述股权投资基金的主要退出方式。','','','','','',0,'主要有上市、股权转让、并购、回购和清算等方式。');
UPDATE exam SET topquestion='材料：某基金公司员工张某得知公司即将大额买入某股票，随即用亲属账户提前买入，获利20万元。' WHERE quesid=1001;
-- Generated single-choice questions k (quesid s*1000+100+k) over the subject's child chapters, answer rotating A-D:
-- 100 for subject 1 (Page_Exam3 draws 100 of mode 1, linkid -1), 40 for subjects 2 and 3 (> pageSize 30).
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<100),
tp(s,j,t) AS (VALUES(1,0,'基金管理人'),(1,1,'基金托管人'),(1,2,'基金销售机构'),(1,3,'基金份额持有人大会'),(1,4,'基金服务机构'),
 (2,0,'股票投资'),(2,1,'债券投资'),(2,2,'货币市场工具'),(2,3,'衍生工具投资'),(2,4,'另类投资'),
 (3,0,'普通合伙人'),(3,1,'有限合伙人'),(3,2,'私募基金管理人'),(3,3,'私募基金托管人'),(3,4,'被投资企业')),
q AS (SELECT s, i k, i%4+1 a, t, t||'应遵守法律法规' r FROM n JOIN tp ON j=i%5 AND i<=CASE s WHEN 1 THEN 100 ELSE 40 END)
INSERT INTO exam(quesid,zhangjie,mode,modename,question,qa,qb,qc,qd,answer,explan)
SELECT s*1000+100+k, (s*100+k%3+1)*10+k/3%2+1, 1, '单项选择题', '练习'||k||'：关于'||t||'，正确的是（ ）。',
 CASE (5-a)%4 WHEN 0 THEN r WHEN 1 THEN t||'可保本' WHEN 2 THEN t||'无风险' ELSE t||'不受监管' END,
 CASE (6-a)%4 WHEN 0 THEN r WHEN 1 THEN t||'可保本' WHEN 2 THEN t||'无风险' ELSE t||'不受监管' END,
 CASE (7-a)%4 WHEN 0 THEN r WHEN 1 THEN t||'可保本' WHEN 2 THEN t||'无风险' ELSE t||'不受监管' END,
 CASE (8-a)%4 WHEN 0 THEN r WHEN 1 THEN t||'可保本' WHEN 2 THEN t||'无风险' ELSE t||'不受监管' END,
 a, r||'，基金投资不保本、有风险、受监管。' FROM q ORDER BY s,k;
UPDATE exam SET fatherid=zhangjie/10, bankid=zhangjie/1000;
UPDATE class SET num=(SELECT count(*) FROM exam WHERE zhangjie=class.classid OR fatherid=class.classid);
-- Papers per subject: two past (mode 1) and two mock (mode 0), each with an area code.
WITH s(s,n) AS (VALUES(1,'基金法律法规'),(2,'证券投资基金基础知识'),(3,'私募股权投资基金基础知识')), p(p) AS (VALUES(1),(2))
INSERT INTO zhenticlass(classid,fatherclassid,mode,area,title,sortid)
SELECT 500+s*10+p, s, 1, CASE p WHEN 1 THEN 11 ELSE 31 END, CASE p WHEN 1 THEN '2023年3月' ELSE '2022年12月' END||'《'||n||'》真题', p FROM s,p
UNION ALL SELECT 600+s*10+p, s, 0, CASE p WHEN 1 THEN 11 ELSE 44 END, '《'||n||'》模拟卷（'||CASE p WHEN 1 THEN '一' ELSE '二' END||'）', p FROM s,p;
-- Past papers take the hand-written questions (the linked group stays together in paper 1), mock papers the first 10 generated ones.
INSERT INTO zhenti SELECT * FROM exam WHERE quesid%1000<100;
UPDATE zhenti SET quesid=quesid+10000, zhangjie=500+bankid*10+1+(quesid%1000>3), fatherid=bankid,
 linkid=CASE linkid WHEN -1 THEN -1 ELSE linkid+10000 END;
INSERT INTO zhentimoni SELECT * FROM exam WHERE quesid%1000 BETWEEN 101 AND 110;
UPDATE zhentimoni SET quesid=quesid+20000, zhangjie=600+bankid*10+1+(quesid%1000>105), fatherid=bankid;
UPDATE zhenticlass SET num=CASE mode WHEN 1 THEN (SELECT count(*) FROM zhenti WHERE zhangjie=classid)
 ELSE (SELECT count(*) FROM zhentimoni WHERE zhangjie=classid) END;
-- Intensive practice: chapter%100 is the Page_Topic mode; sizes counts what that mode's query returns.
WITH c(c,t) AS (VALUES(12,'全部题目顺序练习'),(13,'单选题（含组合选择题）'),(14,'判断题'),(18,'多项选择题'),(19,'不定项选择题'),
 (20,'简答题'),(21,'案例材料题'),(22,'单项选择题'),(23,'组合选择题'))
INSERT INTO qianghua3(classid,chapter,title) SELECT s, s*100+c, t FROM c, (SELECT DISTINCT fatherclassid s FROM class WHERE haschild=1);
UPDATE qianghua3 SET sizes=(SELECT count(*) FROM exam WHERE fatherid IN (SELECT classid FROM class WHERE fatherclassid=qianghua3.classid)
 AND CASE chapter%100 WHEN 13 THEN mode=1 WHEN 14 THEN mode=2 WHEN 18 THEN mode=3 WHEN 19 THEN mode=4 WHEN 20 THEN mode=5
 WHEN 21 THEN linkid<>-1 WHEN 22 THEN mode=1 AND modename='单项选择题' WHEN 23 THEN mode=1 AND modename='组合选择题' ELSE 1 END);
