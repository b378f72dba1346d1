#!/usr/bin/env python3
# Builds the SQLite databases the app ships under src/main/assets/databases/ (SQLiteAssetHelper
# copies assets/databases/NAME on first open; PRAGMA user_version is set to each helper's version):
#   Quran.db      Ayah, Surah, Page, Juz, Hizb, Glyph, GlyphA       (AyahStore, SurahLoader, PageStore,
#                                                                     JuzLoader, HizbLoader, Ayah.glyphs)
#   Secondary.sad Reciter, Recitation, AudioSegment, AudioSegmentInfo (ReciterStore, RecitationStore,
#                 AudioSegmentLoader). Plain, unencrypted SQLite: it is opened by a plain stand-in.
#   TodayAyah.db  TodayAyah                                          (DailyAyahRepository)
#   UserData.db   BookmarkAyah, BookmarkTafsir, NoteAyah, BookmarkSurah, BookmarkGroup, all empty
#                 except the default BookmarkGroup row the code itself inserts (BookmarkStore, NoteStore...)
#   Tafsir_001.db .. Tafsir_004.db  Tafsir(id, text, searchText)    (TafsirDatabase, TafsirSearchTask)
# The data is a SMALL SAMPLE: surahs 1, 2 (ayahs 1-7), 3 (ayahs 1-5), 112, 113, 114, and the first
# ayah of every other juz (EXTRA; long ones cut to their first words), as the index's juz headers
# need one. Ayah.id runs 1..61 in Quran order with no gaps because AyahStore.getAyah(id) takes id as
# a list position and the Surah/Page/Juz/Hizb loaders scan the ayahs in order. Pages (604), juz (30)
# and hizb quarters (240) are all present with generated names. Translations and tafsir texts are
# short sample wordings, not published works. Server paths are relative to a mirror.
# It also writes the files the recitation data names, under tools/contentserver/quranra/ (what
# stubs/contentserver/ContentServer serves as the local mirror): audio/<key>/<file> (small silent
# WAV clips) and timing/000000001.zip (the sample timing database, zipped); the Recitation and
# AudioSegment sizes and MD5 checksums are those of these files.
# Optional: --timing DIR also writes a sample per-recitation timing file DIR/000000001.sad (plain
# SQLite, tables Timing and Info) as TimingStore reads it after a download.
# Usage: python3 tools/databases/make-databases.py [--timing DIR]      (no network needed)
import hashlib
import struct, io, os, re, sqlite3, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
OUT = os.path.join(ROOT, 'src', 'main', 'assets', 'databases')
CONTENT = os.path.join(ROOT, 'tools', 'contentserver', 'quranra')

# surah: (nameAR, nameFA, nameEN, type 1=Makki 2=Madani, ayahsCount, first juz, keywords,
#         [(page, first ayah on that page within the sample)], juz, hizb quarter, index in juz and
#         in quarter of the first sample ayah)
SURAHS = {
    1: ('الفاتحة', 'فاتحه', 'Al-Fatihah', 1, 7, 1, 'حمد,فاتحة الکتاب,ام الکتاب,Opening', [(1, 1)], 1, 1, 1, 1),
    2: ('البقرة', 'بقره', 'Al-Baqarah', 2, 286, 1, 'گاو,Cow', [(2, 1), (3, 6)], 1, 1, 8, 8),
    3: ('آل عمران', 'آل عمران', 'Ali \'Imran', 2, 200, 3, 'خاندان عمران,Family of Imran', [(50, 1)], 3, 20, 35, 5),
    112: ('الإخلاص', 'اخلاص', 'Al-Ikhlas', 1, 4, 30, 'توحید,قل هو الله,Sincerity', [(604, 1)], 30, 240, 550, 68),
    113: ('الفلق', 'فلق', 'Al-Falaq', 1, 5, 30, 'سپیده دم,Daybreak', [(604, 1)], 30, 240, 554, 72),
    114: ('الناس', 'ناس', 'An-Nas', 1, 6, 30, 'مردم,Mankind', [(604, 1)], 30, 240, 559, 77),
}
# Surahs holding only a juz's first ayah (EXTRA): (nameAR, nameFA, nameEN, type, ayahsCount, first juz, keywords)
for n, S in {
    4: ('النساء', 'نساء', 'An-Nisa', 2, 176, 4, 'زنان,Women'),
    5: ('المائدة', 'مائده', 'Al-Ma\'idah', 2, 120, 6, 'سفره,Table Spread'),
    6: ('الأنعام', 'انعام', 'Al-An\'am', 1, 165, 7, 'چهارپایان,Cattle'),
    7: ('الأعراف', 'اعراف', 'Al-A\'raf', 1, 206, 8, 'Heights'),
    8: ('الأنفال', 'انفال', 'Al-Anfal', 2, 75, 9, 'Spoils of War'),
    9: ('التوبة', 'توبه', 'At-Tawbah', 2, 129, 10, 'برائت,Repentance'),
    11: ('هود', 'هود', 'Hud', 1, 123, 11, 'Hud'),
    12: ('يوسف', 'یوسف', 'Yusuf', 1, 111, 12, 'Joseph'),
    15: ('الحجر', 'حجر', 'Al-Hijr', 1, 99, 14, 'Rocky Tract'),
    17: ('الإسراء', 'اسراء', 'Al-Isra', 1, 111, 15, 'بنی اسرائیل,Night Journey'),
    18: ('الكهف', 'کهف', 'Al-Kahf', 1, 110, 15, 'غار,Cave'),
    21: ('الأنبياء', 'انبیاء', 'Al-Anbya', 1, 112, 17, 'پیامبران,Prophets'),
    23: ('المؤمنون', 'مؤمنون', 'Al-Mu\'minun', 1, 118, 18, 'Believers'),
    25: ('الفرقان', 'فرقان', 'Al-Furqan', 1, 77, 18, 'Criterion'),
    27: ('النمل', 'نمل', 'An-Naml', 1, 93, 19, 'مورچه,Ant'),
    29: ('العنكبوت', 'عنکبوت', 'Al-\'Ankabut', 1, 69, 20, 'Spider'),
    33: ('الأحزاب', 'احزاب', 'Al-Ahzab', 2, 73, 21, 'Combined Forces'),
    36: ('يس', 'یس', 'Ya-Sin', 1, 83, 22, 'قلب قرآن'),
    39: ('الزمر', 'زمر', 'Az-Zumar', 1, 75, 23, 'گروه‌ها,Troops'),
    41: ('فصلت', 'فصلت', 'Fussilat', 1, 54, 24, 'حم سجده,Explained in Detail'),
    46: ('الأحقاف', 'احقاف', 'Al-Ahqaf', 1, 35, 26, 'Sand Dunes'),
    51: ('الذاريات', 'ذاریات', 'Adh-Dhariyat', 1, 60, 26, 'Winnowing Winds'),
    58: ('المجادلة', 'مجادله', 'Al-Mujadila', 2, 22, 28, 'Pleading Woman'),
    67: ('الملك', 'ملک', 'Al-Mulk', 1, 30, 29, 'تبارک,Sovereignty'),
}.items():
    SURAHS[n] = S + ([], None, None, None, None)
SURAHS = dict(sorted(SURAHS.items()))

# (surah, ayah, Arabic text with diacritics, Persian translation, English translation)
AYAHS = '''
1|1|بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ|به نام خداوند بخشندهٔ مهربان|In the name of Allah, the Entirely Merciful, the Especially Merciful.
1|2|الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ|ستایش از آنِ خداوند، پروردگار جهانیان است|All praise is due to Allah, Lord of the worlds.
1|3|الرَّحْمَٰنِ الرَّحِيمِ|بخشندهٔ مهربان|The Entirely Merciful, the Especially Merciful,
1|4|مَالِكِ يَوْمِ الدِّينِ|فرمانروای روز جزا|Sovereign of the Day of Recompense.
1|5|إِيَّاكَ نَعْبُدُ وَإِيَّاكَ نَسْتَعِينُ|تنها تو را می‌پرستیم و تنها از تو یاری می‌جوییم|It is You we worship and You we ask for help.
1|6|اهْدِنَا الصِّرَاطَ الْمُسْتَقِيمَ|ما را به راه راست هدایت کن|Guide us to the straight path,
1|7|صِرَاطَ الَّذِينَ أَنْعَمْتَ عَلَيْهِمْ غَيْرِ الْمَغْضُوبِ عَلَيْهِمْ وَلَا الضَّالِّينَ|راه کسانی که به آنان نعمت دادی، نه خشم‌گرفتگان و نه گمراهان|The path of those You have blessed, not of those who earned anger, nor of those who went astray.
2|1|الم|الف، لام، میم|Alif, Lam, Meem.
2|2|ذَٰلِكَ الْكِتَابُ لَا رَيْبَ فِيهِ هُدًى لِلْمُتَّقِينَ|این کتابی است که در آن تردیدی نیست و راهنمای پرهیزکاران است|This is the Book about which there is no doubt, a guidance for the God-conscious,
2|3|الَّذِينَ يُؤْمِنُونَ بِالْغَيْبِ وَيُقِيمُونَ الصَّلَاةَ وَمِمَّا رَزَقْنَاهُمْ يُنْفِقُونَ|همانان که به غیب ایمان دارند، نماز را برپا می‌دارند و از آنچه روزیشان داده‌ایم انفاق می‌کنند|Who believe in the unseen, establish prayer, and spend out of what We have provided for them,
2|4|وَالَّذِينَ يُؤْمِنُونَ بِمَا أُنْزِلَ إِلَيْكَ وَمَا أُنْزِلَ مِنْ قَبْلِكَ وَبِالْآخِرَةِ هُمْ يُوقِنُونَ|و آنان که به آنچه بر تو و پیش از تو نازل شده ایمان دارند و به آخرت یقین دارند|And who believe in what was revealed to you and before you, and of the Hereafter they are certain.
2|5|أُولَٰئِكَ عَلَىٰ هُدًى مِنْ رَبِّهِمْ وَأُولَٰئِكَ هُمُ الْمُفْلِحُونَ|آنان بر هدایتی از پروردگارشان‌اند و آنان رستگارانند|Those are upon guidance from their Lord, and it is they who are the successful.
2|6|إِنَّ الَّذِينَ كَفَرُوا سَوَاءٌ عَلَيْهِمْ أَأَنْذَرْتَهُمْ أَمْ لَمْ تُنْذِرْهُمْ لَا يُؤْمِنُونَ|کافران را یکسان است که بیمشان دهی یا ندهی؛ ایمان نمی‌آورند|As for those who disbelieve, it is the same to them whether you warn them or not; they will not believe.
2|7|خَتَمَ اللَّهُ عَلَىٰ قُلُوبِهِمْ وَعَلَىٰ سَمْعِهِمْ وَعَلَىٰ أَبْصَارِهِمْ غِشَاوَةٌ وَلَهُمْ عَذَابٌ عَظِيمٌ|خداوند بر دل‌ها و گوش‌هایشان مهر نهاده و بر چشمانشان پرده‌ای است و عذابی بزرگ در پیش دارند|Allah has set a seal upon their hearts and their hearing, over their sight is a veil, and theirs is a great punishment.
3|1|الم|الف، لام، میم|Alif, Lam, Meem.
3|2|اللَّهُ لَا إِلَٰهَ إِلَّا هُوَ الْحَيُّ الْقَيُّومُ|خداوند که معبودی جز او نیست، زنده و پاینده است|Allah - there is no deity except Him, the Ever-Living, the Sustainer of all.
3|3|نَزَّلَ عَلَيْكَ الْكِتَابَ بِالْحَقِّ مُصَدِّقًا لِمَا بَيْنَ يَدَيْهِ وَأَنْزَلَ التَّوْرَاةَ وَالْإِنْجِيلَ|کتاب را به حق بر تو فرو فرستاد که کتاب‌های پیشین را تصدیق می‌کند، و تورات و انجیل را نازل کرد|He sent down to you the Book in truth, confirming what came before it, and He sent down the Torah and the Gospel
3|4|مِنْ قَبْلُ هُدًى لِلنَّاسِ وَأَنْزَلَ الْفُرْقَانَ إِنَّ الَّذِينَ كَفَرُوا بِآيَاتِ اللَّهِ لَهُمْ عَذَابٌ شَدِيدٌ وَاللَّهُ عَزِيزٌ ذُو انْتِقَامٍ|پیش از این برای هدایت مردم، و فرقان را فرستاد؛ کافران به آیات خدا عذابی سخت دارند و خدا توانا و انتقام‌گیرنده است|Before, as guidance for people, and He sent down the Criterion. Those who reject the signs of Allah will have a severe punishment; Allah is Mighty, Owner of retribution.
3|5|إِنَّ اللَّهَ لَا يَخْفَىٰ عَلَيْهِ شَيْءٌ فِي الْأَرْضِ وَلَا فِي السَّمَاءِ|هیچ چیز در زمین و آسمان بر خدا پوشیده نیست|Nothing on earth or in the heaven is hidden from Allah.
112|1|قُلْ هُوَ اللَّهُ أَحَدٌ|بگو: او خدای یگانه است|Say: He is Allah, the One,
112|2|اللَّهُ الصَّمَدُ|خدای بی‌نیاز|Allah, the Eternal Refuge.
112|3|لَمْ يَلِدْ وَلَمْ يُولَدْ|نه زاده است و نه زاده شده|He neither begets nor is born,
112|4|وَلَمْ يَكُنْ لَهُ كُفُوًا أَحَدٌ|و هیچ کس همتای او نیست|Nor is there any equivalent to Him.
113|1|قُلْ أَعُوذُ بِرَبِّ الْفَلَقِ|بگو: پناه می‌برم به پروردگار سپیده‌دم|Say: I seek refuge in the Lord of daybreak
113|2|مِنْ شَرِّ مَا خَلَقَ|از شر آنچه آفریده است|From the evil of what He created,
113|3|وَمِنْ شَرِّ غَاسِقٍ إِذَا وَقَبَ|و از شر تاریکی شب چون فرا رسد|And from the evil of darkness when it settles,
113|4|وَمِنْ شَرِّ النَّفَّاثَاتِ فِي الْعُقَدِ|و از شر دمندگان در گره‌ها|And from the evil of those who blow on knots,
113|5|وَمِنْ شَرِّ حَاسِدٍ إِذَا حَسَدَ|و از شر حسود آنگاه که حسد ورزد|And from the evil of an envier when he envies.
114|1|قُلْ أَعُوذُ بِرَبِّ النَّاسِ|بگو: پناه می‌برم به پروردگار مردم|Say: I seek refuge in the Lord of mankind,
114|2|مَلِكِ النَّاسِ|فرمانروای مردم|The Sovereign of mankind,
114|3|إِلَٰهِ النَّاسِ|معبود مردم|The God of mankind,
114|4|مِنْ شَرِّ الْوَسْوَاسِ الْخَنَّاسِ|از شر وسوسه‌گر پنهان‌شونده|From the evil of the retreating whisperer,
114|5|الَّذِي يُوَسْوِسُ فِي صُدُورِ النَّاسِ|که در سینه‌های مردم وسوسه می‌کند|Who whispers in the hearts of mankind,
114|6|مِنَ الْجِنَّةِ وَالنَّاسِ|از جن و انسان|From among the jinn and mankind.
'''
AYAHS = [l.split('|') for l in AYAHS.strip().split('\n')]
AYAHS = [(int(s), int(a), ar, fa, en) for s, a, ar, fa, en in AYAHS]
ORIGINAL = [(s, a) for s, a, *_ in AYAHS]

# The first ayah of each juz not begun above: (juz, page, surah, ayah, Arabic, Persian, English)
EXTRA = '''
2|22|2|142|سَيَقُولُ السُّفَهَاءُ مِنَ النَّاسِ مَا وَلَّاهُمْ عَنْ قِبْلَتِهِمُ الَّتِي كَانُوا عَلَيْهَا|کم‌خردان خواهند گفت: چه چیز آنان را از قبله‌ای که بر آن بودند بازگرداند؟|The foolish among the people will say: what turned them away from their qibla?
4|62|3|93|كُلُّ الطَّعَامِ كَانَ حِلًّا لِبَنِي إِسْرَائِيلَ|همهٔ خوراکی‌ها بر بنی‌اسرائیل حلال بود|All food was lawful to the Children of Israel.
5|82|4|24|وَالْمُحْصَنَاتُ مِنَ النِّسَاءِ إِلَّا مَا مَلَكَتْ أَيْمَانُكُمْ|و زنان شوهردار نیز بر شما حرام‌اند|And forbidden to you are the married women.
6|102|4|148|لَا يُحِبُّ اللَّهُ الْجَهْرَ بِالسُّوءِ مِنَ الْقَوْلِ إِلَّا مَنْ ظُلِمَ|خداوند بانگ برداشتن به بدگویی را دوست ندارد، مگر از ستمدیده|Allah does not like the public mention of evil, except by one who has been wronged.
7|121|5|82|لَتَجِدَنَّ أَشَدَّ النَّاسِ عَدَاوَةً لِلَّذِينَ آمَنُوا|سرسخت‌ترین مردم را در دشمنی با مؤمنان خواهی یافت|You will find the most intense of people in hostility toward the believers.
8|142|6|111|وَلَوْ أَنَّنَا نَزَّلْنَا إِلَيْهِمُ الْمَلَائِكَةَ وَكَلَّمَهُمُ الْمَوْتَىٰ|و اگر فرشتگان را بر آنان فرو می‌فرستادیم و مردگان با آنان سخن می‌گفتند|And even if We had sent down the angels to them and the dead had spoken to them.
9|162|7|88|قَالَ الْمَلَأُ الَّذِينَ اسْتَكْبَرُوا مِنْ قَوْمِهِ لَنُخْرِجَنَّكَ يَا شُعَيْبُ|سران گردنکش قومش گفتند: ای شعیب، تو را بیرون می‌کنیم|The arrogant chiefs of his people said: we will surely evict you, O Shu'ayb.
10|182|8|41|وَاعْلَمُوا أَنَّمَا غَنِمْتُمْ مِنْ شَيْءٍ فَأَنَّ لِلَّهِ خُمُسَهُ|و بدانید که یک پنجم هر غنیمتی که به دست آورید از آنِ خداست|And know that a fifth of anything you take as spoils is for Allah.
11|201|9|93|إِنَّمَا السَّبِيلُ عَلَى الَّذِينَ يَسْتَأْذِنُونَكَ وَهُمْ أَغْنِيَاءُ|نکوهش تنها بر توانگرانی است که از تو اجازه می‌خواهند|The blame is only upon those who ask your leave while they are rich.
12|222|11|6|وَمَا مِنْ دَابَّةٍ فِي الْأَرْضِ إِلَّا عَلَى اللَّهِ رِزْقُهَا|هیچ جنبنده‌ای در زمین نیست مگر آنکه روزی‌اش بر عهدهٔ خداست|There is no creature on earth but that upon Allah is its provision.
13|242|12|53|وَمَا أُبَرِّئُ نَفْسِي إِنَّ النَّفْسَ لَأَمَّارَةٌ بِالسُّوءِ|و من نفس خود را تبرئه نمی‌کنم که نفس به بدی فرمان می‌دهد|And I do not acquit myself; the soul is ever inclined to evil.
14|262|15|1|الر تِلْكَ آيَاتُ الْكِتَابِ وَقُرْآنٍ مُبِينٍ|الف، لام، را. این آیات کتاب و قرآنی روشنگر است|Alif, Lam, Ra. These are the verses of the Book and a clear Quran.
15|282|17|1|سُبْحَانَ الَّذِي أَسْرَىٰ بِعَبْدِهِ لَيْلًا|پاک است آن که بنده‌اش را شبانه سیر داد|Exalted is He who took His Servant by night.
16|302|18|75|قَالَ أَلَمْ أَقُلْ لَكَ إِنَّكَ لَنْ تَسْتَطِيعَ مَعِيَ صَبْرًا|گفت: آیا به تو نگفتم که هرگز با من شکیبایی نتوانی کرد؟|He said: did I not tell you that you would never have patience with me?
17|322|21|1|اقْتَرَبَ لِلنَّاسِ حِسَابُهُمْ وَهُمْ فِي غَفْلَةٍ مُعْرِضُونَ|حساب مردم نزدیک شده و آنان در غفلت روی‌گردان‌اند|Their account has drawn near to the people, while they turn away in heedlessness.
18|342|23|1|قَدْ أَفْلَحَ الْمُؤْمِنُونَ|مؤمنان رستگار شدند|Certainly the believers have succeeded.
19|362|25|21|وَقَالَ الَّذِينَ لَا يَرْجُونَ لِقَاءَنَا لَوْلَا أُنْزِلَ عَلَيْنَا الْمَلَائِكَةُ|و کسانی که به دیدار ما امید ندارند گفتند: چرا فرشتگان بر ما فرود نیامدند؟|Those who do not expect to meet Us said: why were the angels not sent down to us?
20|382|27|56|فَمَا كَانَ جَوَابَ قَوْمِهِ إِلَّا أَنْ قَالُوا أَخْرِجُوا آلَ لُوطٍ مِنْ قَرْيَتِكُمْ|پاسخ قومش جز این نبود که گفتند: خاندان لوط را از شهرتان بیرون کنید|His people's only answer was: expel the family of Lot from your town.
21|402|29|46|وَلَا تُجَادِلُوا أَهْلَ الْكِتَابِ إِلَّا بِالَّتِي هِيَ أَحْسَنُ|و با اهل کتاب جز به نیکوترین شیوه گفتگو نکنید|And do not argue with the People of the Scripture except in the best manner.
22|422|33|31|وَمَنْ يَقْنُتْ مِنْكُنَّ لِلَّهِ وَرَسُولِهِ وَتَعْمَلْ صَالِحًا|و هر کس از شما خدا و پیامبرش را فرمان برد و کار شایسته کند|And whoever of you is obedient to Allah and His Messenger and does good.
23|442|36|28|وَمَا أَنْزَلْنَا عَلَىٰ قَوْمِهِ مِنْ بَعْدِهِ مِنْ جُنْدٍ مِنَ السَّمَاءِ|و پس از او بر قومش هیچ سپاهی از آسمان نفرستادیم|And We did not send down upon his people after him any host from the heaven.
24|462|39|32|فَمَنْ أَظْلَمُ مِمَّنْ كَذَبَ عَلَى اللَّهِ وَكَذَّبَ بِالصِّدْقِ إِذْ جَاءَهُ|پس کیست ستمکارتر از آن که بر خدا دروغ بست و حقیقت را چون به او رسید انکار کرد؟|Who is more unjust than one who lies about Allah and denies the truth when it comes to him?
25|482|41|47|إِلَيْهِ يُرَدُّ عِلْمُ السَّاعَةِ|دانش قیامت تنها به او بازمی‌گردد|To Him alone is referred the knowledge of the Hour.
26|502|46|1|حم|حا، میم|Ha, Meem.
27|522|51|31|قَالَ فَمَا خَطْبُكُمْ أَيُّهَا الْمُرْسَلُونَ|گفت: ای فرستادگان، کار شما چیست؟|He said: then what is your errand, O messengers?
28|542|58|1|قَدْ سَمِعَ اللَّهُ قَوْلَ الَّتِي تُجَادِلُكَ فِي زَوْجِهَا|خدا سخن زنی را که دربارهٔ شوهرش با تو گفتگو می‌کرد شنید|Allah has heard the words of the one who pleads with you about her husband.
29|562|67|1|تَبَارَكَ الَّذِي بِيَدِهِ الْمُلْكُ وَهُوَ عَلَىٰ كُلِّ شَيْءٍ قَدِيرٌ|پربرکت است آن که فرمانروایی به دست اوست و او بر هر چیزی تواناست|Blessed is He in whose hand is the dominion, and He is able to do all things.
'''
EXTRA = [l.split('|') for l in EXTRA.strip().split('\n')]
EXTRA = {(int(s), int(a)): (int(j), int(p), ar, fa, en) for j, p, s, a, ar, fa, en in EXTRA}
AYAHS = sorted(AYAHS + [(s, a, ar, fa, en) for (s, a), (j, p, ar, fa, en) in EXTRA.items()])

MARKS = set('\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0653\u0654\u0670\u06df\u06e2\u06e5\u06e6\u0640\u200d\u200f')
# The exact prefix DailyAyahRepository strips from searchText1 of an ayah numbered 1.
BISMILLAH = '\u0628\u0650\u0633\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0645\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u064a\u0645\u0650 '


def plain(t):  # diacritics removed, letters kept
    return ''.join(c for c in t if c not in MARKS)


def norm(t):  # the same folding SearchFragment applies to a Quran-mode query
    t = plain(t)
    for a, b in (('ٱ', 'ا'), ('أ', 'ا'), ('إ', 'ا'), ('آ', 'ا'), ('ؤ', 'و'), ('ة', 'ه'), ('ى', 'ي'),
                 ('ی', 'ي'), ('ک', 'ك'), ('\u200c', ''), ('،', '')):
        t = t.replace(a, b)
    return t


def untag(t):
    return re.sub(r'<[^>]+>', ' ', t)


def md5(s):
    return hashlib.md5(s.encode() if isinstance(s, str) else s).hexdigest()


def content(path, data):  # a file the local mirror serves; returns (size, md5)
    full = os.path.join(CONTENT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
    return len(data), md5(data)


def silent_audio(size):  # size bytes of 8 kHz 8-bit mono silence as a WAV file (players sniff the format)
    n = size - 44
    return b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + \
        b'data' + struct.pack('<I', n) + b'\x80' * n


def timing_zip():  # timing/000000001.zip holding the sample timing database 000000001.sad
    tmp = os.path.join(CONTENT, '.timing')
    timing(tmp)
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        info = zipfile.ZipInfo('000000001.sad', (2020, 1, 1, 0, 0, 0))
        info.compress_type = zipfile.ZIP_DEFLATED
        with open(os.path.join(tmp, '000000001.sad'), 'rb') as f:
            z.writestr(info, f.read())
    os.remove(os.path.join(tmp, '000000001.sad'))
    os.rmdir(tmp)
    return content('timing/000000001.zip', buf.getvalue())


def make(name, version, schema, data, out=OUT):
    path = os.path.join(out, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript('CREATE TABLE android_metadata (locale TEXT);'
                     "INSERT INTO android_metadata VALUES ('en_US');" + schema)
    for table, rows in data:
        if rows:
            db.executemany('INSERT INTO %s VALUES (%s)' % (table, ','.join('?' * len(rows[0]))), rows)
    db.execute('PRAGMA user_version = %d' % version)
    db.commit()
    db.execute('VACUUM')
    db.close()
    print('%-14s %7d bytes  %s' % (name, os.path.getsize(path), ', '.join('%s:%d' % (t, len(r)) for t, r in data)))


# Tafsir grouping: number of consecutive ORIGINAL sample ayahs each Tafsir row covers; each EXTRA
# ayah is a group of its own. AyahStore.getTafsirRange(id) takes the group id as a list position,
# so ids (1, 2, 3... in ayah order) run without gaps.
GROUPS = {
    1: [1, 3, 1, 2, 1, 4, 2, 2, 3, 4, 5, 6],
    2: [1] * len(ORIGINAL),
    3: [7, 7, 5, 4, 5, 6],
    4: [1, 3, 1, 2, 1, 4, 2, 2, 3, 4, 5, 6],
}
gid = {}
for t, sizes in GROUPS.items():
    assert sum(sizes) == len(ORIGINAL)
    group = dict(zip(ORIGINAL, [g for g, n in enumerate(sizes) for _ in range(n)]))
    tags = [group.get((s, a), (s, a)) for s, a, *_ in AYAHS]
    gid[t] = [sum(1 for k in range(i + 1) if k == 0 or tags[k] != tags[k - 1]) for i in range(len(tags))]


def quran():
    ayah_rows, page_pos, count = [], {}, {}
    for i, (s, a, ar, fa, en) in enumerate(AYAHS):
        S = SURAHS[s]
        if (s, a) in EXTRA:  # a juz's first ayah: the first of its juz and of the juz's first quarter
            juz, page = EXTRA[(s, a)][:2]
            hizb, in_hizb, in_juz = (juz - 1) * 8 + 1, 1, 1
        else:
            page, first = [p for p in S[7] if p[1] <= a][-1]
            juz, hizb, in_hizb, in_juz = S[8], S[9], S[11] + a - 1, S[10] + a - 1
        page_pos[page] = page_pos.get(page, 0) + 1
        # searchText1: light diacritics; ayah 1 (not of surahs 1 and 9) carries the bismillah prefix.
        ist = (BISMILLAH if a == 1 and s not in (1, 9) else '') + ar.replace('\u0652', '')
        ayah_rows.append((
            i + 1, ar, ar.replace('\u0652', ''), ist, norm(ar), plain(ar),
            fa, en, en,
            s, page, hizb, juz, gid[1][i], gid[2][i], gid[3][i], gid[4][i],
            a, page_pos[page], in_hizb, in_juz, None, fa))
    surahs = [(s, s, S[5], S[0], S[1], S[2], S[3], S[4], S[6]) for s, S in SURAHS.items()]
    pages = [(p, p, 1 if p < 22 else min(30, (p - 2) // 20 + 1)) for p in range(1, 605)]
    juzs = [(j, j, 'الجزء %d' % j, 'جزء %d' % j, 'Juz %d' % j) for j in range(1, 31)]
    hizbs = [(h, h, 'الحزب %d - الربع %d' % ((h - 1) // 4 + 1, (h - 1) % 4 + 1),
              'حزب %d - ربع %d' % ((h - 1) // 4 + 1, (h - 1) % 4 + 1),
              'Hizb %d, quarter %d' % ((h - 1) // 4 + 1, (h - 1) % 4 + 1)) for h in range(1, 241)]
    # Glyph rectangles (fractions of the page) for the 7 ayahs of page 1: one rectangle per ayah.
    glyphs = [(n, 0.1, round(0.2 + 0.1 * n, 2), 0.9, round(0.28 + 0.1 * n, 2), 1, n, n + 1) for n in range(1, 8)]
    make('Quran.db', 9, '''
CREATE TABLE Ayah (id INTEGER PRIMARY KEY, originalText TEXT NOT NULL, simpleMinimal TEXT NOT NULL,
 searchText1 TEXT NOT NULL, searchText2 TEXT NOT NULL, searchText3 TEXT NOT NULL,
 translationText1 TEXT NOT NULL, translationText2 TEXT NOT NULL, translationText3 TEXT NOT NULL,
 idSurah INTEGER NOT NULL, idPage INTEGER NOT NULL, idHizb INTEGER NOT NULL, idJuz INTEGER NOT NULL,
 idTafsir_001 INTEGER NOT NULL, idTafsir_002 INTEGER NOT NULL, idTafsir_003 INTEGER NOT NULL,
 idTafsir_004 INTEGER NOT NULL, indexSurah INTEGER NOT NULL, indexPage INTEGER NOT NULL,
 indexHizb INTEGER NOT NULL, indexJuz INTEGER NOT NULL, idTafsirFile INTEGER, translationText4 TEXT NOT NULL);
CREATE TABLE Surah (id INTEGER PRIMARY KEY, [index] INTEGER NOT NULL, idJuz INTEGER NOT NULL, nameAR TEXT NOT NULL,
 nameFA TEXT NOT NULL, nameEN TEXT NOT NULL, type INTEGER NOT NULL, ayahsCount INTEGER NOT NULL, keywords TEXT);
CREATE TABLE Page (id INTEGER PRIMARY KEY, [index] INTEGER NOT NULL, idJuz INTEGER NOT NULL);
CREATE TABLE Juz (id INTEGER PRIMARY KEY, [index] INTEGER NOT NULL, nameAR TEXT NOT NULL, nameFA TEXT NOT NULL, nameEN TEXT NOT NULL);
CREATE TABLE Hizb (id INTEGER PRIMARY KEY, [index] INTEGER NOT NULL, nameAR TEXT NOT NULL, nameFA TEXT NOT NULL, nameEN TEXT NOT NULL);
CREATE TABLE Glyph (id INTEGER PRIMARY KEY, minX REAL NOT NULL, minY REAL NOT NULL, maxX REAL NOT NULL, maxY REAL NOT NULL,
 [index] INTEGER NOT NULL, idAyah INTEGER NOT NULL, lineNumber INTEGER NOT NULL);
CREATE TABLE GlyphA (id INTEGER PRIMARY KEY, minX REAL NOT NULL, minY REAL NOT NULL, maxX REAL NOT NULL, maxY REAL NOT NULL,
 [index] INTEGER NOT NULL, idAyah INTEGER NOT NULL, lineNumber INTEGER NOT NULL);
CREATE INDEX Glyph_idAyah ON Glyph (idAyah);
CREATE INDEX GlyphA_idAyah ON GlyphA (idAyah);
''', [('Ayah', ayah_rows), ('Surah', surahs), ('Page', pages), ('Juz', juzs), ('Hizb', hizbs),
      ('Glyph', glyphs), ('GlyphA', glyphs)])


def secondary():
    # Reciter: id, localizationKey, priorityIndex, idRegion
    reciters = [(1, 'Alafasy', 1, 1), (2, 'Husary', 2, 1), (3, 'Parhizgar', 3, 2), (4, 'Narrator-En', 4, 3)]
    # Recitation ids avoid 2, 22, 27 (dropped by RecitationStore) and 23 (special case in Recitation).
    # id, localizationKey, recitationType (1 Quran, 2 Translation, 3 Tafsir), timingType (1 Word,
    # 2 Ayah), recitationMethod (1 Tartil .. 6 Other), recitationStyle (1 Hafs, 2 Warsh),
    # downloadSize, timingChecksum, timingVersion, timingDownloadPath (relative to a mirror),
    # timingDownloadSize (0 = no timing file), accessLevel (1 All, 2 FreeLimited, 3 Premium, 4 Test),
    # idReciter, idTranslation, idLanguage (2 Persian, 3 English), idAudioSegmentType (1 per ayah, 2 per surah)
    timing_size, timing_md5 = timing_zip()
    recs = [
        (1, 'Alafasy-Murattal', 1, 2, 1, 1, 0, timing_md5, 1, 'timing/000000001.zip', timing_size, 1, 1, None, 1, 1),
        # The Persian build's defaults (SettingsManager.Player): Quran 1, translation 20, tafsir 3.
        (3, 'Parhizgar-Tafsir-Fa', 3, 2, 6, 1, 0, '', 0, '', 0, 3, 3, None, 2, 1),
        (5, 'Narrator-Translation-En', 2, 2, 6, 1, 0, '', 0, '', 0, 1, 4, 2, 3, 1),
        (6, 'Husary-Muallim', 1, 2, 4, 1, 0, '', 0, '', 0, 2, 2, None, 1, 2),
        (7, 'Alafasy-Test', 1, 2, 1, 1, 0, '', 0, '', 0, 4, 1, None, 1, 1),
        (20, 'Parhizgar-Translation-Fa', 2, 2, 6, 1, 0, '', 0, '', 0, 1, 3, 1, 2, 1),
    ]
    segs, info, totals = [], [], {}
    for r in recs:
        rid, key, typ = r[0], r[1], r[15]
        units = [(i + 1, '%03d%03d.mp3' % (s, a), [i + 1]) for i, (s, a, *_) in enumerate(AYAHS)] if typ == 1 else \
            [(k + 1, '%03d.mp3' % s, [i + 1 for i, x in enumerate(AYAHS) if x[0] == s]) for k, s in enumerate(SURAHS)]
        for idx, path, ayahs in units:
            size, checksum = content('audio/%s/%s' % (key, path), silent_audio(1600 + 100 * len(ayahs) + idx))
            segs.append((len(segs) + 1, rid, idx, path, size, checksum, 2.5 + 3.5 * len(ayahs)))
            totals[rid] = totals.get(rid, 0) + size
    for typ in (1, 2):
        units = [(i + 1, [i + 1]) for i in range(len(AYAHS))] if typ == 1 else \
            [(k + 1, [i + 1 for i, x in enumerate(AYAHS) if x[0] == s]) for k, s in enumerate(SURAHS)]
        info += [(typ, idx, a) for idx, ayahs in units for a in ayahs]
    info = [(n + 1,) + r for n, r in enumerate(info)]
    recs = [r[:6] + (totals[r[0]],) + r[7:] for r in recs]
    make('Secondary.sad', 9, '''
CREATE TABLE Reciter (id INTEGER PRIMARY KEY, localizationKey TEXT NOT NULL, priorityIndex INTEGER NOT NULL, idRegion INTEGER NOT NULL);
CREATE TABLE Recitation (id INTEGER PRIMARY KEY, localizationKey TEXT NOT NULL, recitationType INTEGER NOT NULL,
 timingType INTEGER NOT NULL, recitationMethod INTEGER NOT NULL, recitationStyle INTEGER NOT NULL,
 downloadSize INTEGER NOT NULL, timingChecksum TEXT NOT NULL, timingVersion INTEGER NOT NULL,
 timingDownloadPath TEXT NOT NULL, timingDownloadSize INTEGER NOT NULL, accessLevel INTEGER NOT NULL,
 idReciter INTEGER NOT NULL, idTranslation INTEGER, idLanguage INTEGER NOT NULL, idAudioSegmentType INTEGER NOT NULL);
CREATE TABLE AudioSegment (id INTEGER PRIMARY KEY, idRecitation INTEGER NOT NULL, indexQuran INTEGER NOT NULL,
 downloadPath TEXT NOT NULL, downloadSize INTEGER NOT NULL, checksum TEXT NOT NULL, duration REAL NOT NULL);
CREATE TABLE AudioSegmentInfo (id INTEGER PRIMARY KEY, idAudioSegmentType INTEGER NOT NULL, segmentIndex INTEGER NOT NULL,
 ayahIndex INTEGER NOT NULL);
CREATE INDEX AudioSegment_idRecitation ON AudioSegment (idRecitation, indexQuran);
CREATE INDEX AudioSegmentInfo_segment ON AudioSegmentInfo (segmentIndex, idAudioSegmentType);
''', [('Reciter', reciters), ('Recitation', recs), ('AudioSegment', segs), ('AudioSegmentInfo', info)])


def today_ayah():
    # The day of year (converted calendar, +354 in even years, so up to 720) is a 1-based row
    # position; 740 rows cover every date. Spans (ayahsCount > 1) stay inside one surah.
    first = {s: 1 + next(i for i, x in enumerate(AYAHS) if x[0] == s) for s in SURAHS}
    spans = [(i + 1, 1) for i in range(len(AYAHS))] + [
        (first[1], 7), (first[2] + 1, 4), (first[3] + 1, 2), (first[112], 4), (first[113], 5), (first[114], 6)]
    rows = [(d, spans[(d * 7) % len(spans)][0], spans[(d * 7) % len(spans)][1]) for d in range(1, 741)]
    make('TodayAyah.db', 4, 'CREATE TABLE TodayAyah (id INTEGER PRIMARY KEY, idAyah INTEGER NOT NULL, ayahsCount INTEGER NOT NULL);',
         [('TodayAyah', rows)])


def user_data():
    # Empty tables with the columns the code inserts; BookmarkSurah/BookmarkGroup use the exact DDL
    # and default row BookmarkStore.getSurahBookmarks() would create itself.
    make('UserData.db', 1, '''
CREATE TABLE BookmarkAyah (id INTEGER PRIMARY KEY, type INTEGER NOT NULL, date REAL NOT NULL, idAyah INTEGER NOT NULL);
CREATE TABLE BookmarkTafsir (id INTEGER PRIMARY KEY, text TEXT NOT NULL, tagId TEXT NOT NULL, date REAL NOT NULL,
 idTafsir INTEGER NOT NULL, idTafsirDB INTEGER);
CREATE TABLE NoteAyah (id INTEGER PRIMARY KEY, date REAL NOT NULL, idAyah INTEGER NOT NULL, text TEXT);
CREATE TABLE BookmarkGroup (id INTEGER NOT NULL, type INTEGER NOT NULL, name TEXT NOT NULL, [index] INTEGER NOT NULL, PRIMARY KEY(id));
INSERT INTO BookmarkGroup (id, type, name, [index]) VALUES (1, 1, '', 1);
CREATE TABLE BookmarkSurah (id INTEGER NOT NULL, type INTEGER NOT NULL, date REAL NOT NULL, idSurah INTEGER NOT NULL,
 [index] INTEGER NOT NULL, bookmarkGroupId INTEGER NOT NULL, PRIMARY KEY(id));
''', [])


# Tafsir files: (file, helper version, language, intro sentence). Notes on a few groups are extra.
TAFSIRS = {
    1: ('Tafsir_001.db', 6, 'fa', 'در این آیات'),
    2: ('Tafsir_002.db', 4, 'ar', 'في هذه الآيات'),
    3: ('Tafsir_003.db', 4, 'en', 'In these verses'),
    4: ('Tafsir_004.db', 6, 'ar', 'معنى الآيات'),
}
NOTES = {
    'fa': {1: 'سوره با نام خدا آغاز می‌شود و رحمت او را یادآوری می‌کند.',
           2: 'ستایش ویژهٔ خداوند است که پروردگار همهٔ جهان‌ها و مالک روز جزاست.'},
    'ar': {1: 'الابتداء باسم الله تبركا، والرحمن والرحيم اسمان من الرحمة.'},
    'en': {1: 'The Opening is recited in every prayer; it praises Allah and asks for guidance.'},
}


# A tafsir row is a whole page: TafsirActivity puts its scripts before </head> and fills the
# placeholders up to the first </style>.
PAGE = ('<html><head><meta charset="utf-8"><style>body { padding-top: 0px; font-family: \'FONTNAME\'; '
        'color: \'DEFAULTCOLOR\'; } mark { background: \'MARK_COLOR\'; } mark.current { background: '
        '\'MARK_CURRENT_COLOR\'; } .highlight { background: \'HIGHLIGHT_COLOR\'; } ::selection { background: '
        '\'SELECTION_COLOR\'; }</style></head><body>%s</body></html>')


def tafsir(t):
    name, version, lang, intro = TAFSIRS[t]
    rows = []
    for g in range(1, max(gid[t]) + 1):
        idx = [i for i in range(len(AYAHS)) if gid[t][i] == g]
        s, a1, a2 = AYAHS[idx[0]][0], AYAHS[idx[0]][1], AYAHS[idx[-1]][1]
        ref = '%d:%d' % (s, a1) + ('-%d' % a2 if a2 != a1 else '')
        body = ' '.join(AYAHS[i][{'fa': 3, 'en': 4}.get(lang, 2)] for i in idx)
        note = NOTES[lang].get(g, '')
        text = '<p><b>%s (%s)</b></p><p>%s</p>%s' % (intro, ref, body, '<p>%s</p>' % note if note else '')
        search = norm(untag(text)) if lang != 'en' else untag(text)
        rows.append((g, PAGE % text, ' '.join(search.split())))
    make(name, version, 'CREATE TABLE Tafsir (id INTEGER PRIMARY KEY, text TEXT NOT NULL, searchText TEXT NOT NULL);',
         [('Tafsir', rows)])


def timing(directory):
    # TimingStore: SELECT id, ayahIndex, indexAyah, startTime FROM Timing; ContentManager: SELECT version FROM Info.
    os.makedirs(directory, exist_ok=True)
    rows = [(i + 1, i + 1, None, 0.0) for i in range(len(AYAHS))]
    make('000000001.sad', 1, '''CREATE TABLE Timing (id INTEGER PRIMARY KEY, ayahIndex INTEGER NOT NULL, indexAyah INTEGER,
 startTime REAL NOT NULL); CREATE TABLE Info (version INTEGER NOT NULL); INSERT INTO Info VALUES (1);''', [('Timing', rows)], directory)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    quran()
    secondary()
    today_ayah()
    user_data()
    for t in TAFSIRS:
        tafsir(t)
    if '--timing' in sys.argv:
        timing(sys.argv[sys.argv.index('--timing') + 1])
