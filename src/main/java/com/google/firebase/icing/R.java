package com.google.firebase.icing;

public final class R {
  private R() {}

  public static final class attr {
    public static final int allowShortcuts = 0x7f020032;
    public static final int contentProviderUri = 0x7f02008d;
    public static final int corpusId = 0x7f020090;
    public static final int corpusVersion = 0x7f020091;
    public static final int defaultIntentAction = 0x7f020093;
    public static final int defaultIntentActivity = 0x7f020094;
    public static final int defaultIntentData = 0x7f020095;
    public static final int documentMaxAgeSecs = 0x7f02009f;
    public static final int featureType = 0x7f0200b8;
    public static final int indexPrefixes = 0x7f0200d3;
    public static final int inputEnabled = 0x7f0200d5;
    public static final int noIndex = 0x7f02012d;
    public static final int paramName = 0x7f020137;
    public static final int paramValue = 0x7f020138;
    public static final int perAccountTemplate = 0x7f020139;
    public static final int schemaOrgProperty = 0x7f020147;
    public static final int schemaOrgType = 0x7f020148;
    public static final int searchEnabled = 0x7f02014a;
    public static final int searchLabel = 0x7f02014d;
    public static final int sectionContent = 0x7f02014f;
    public static final int sectionFormat = 0x7f020150;
    public static final int sectionId = 0x7f020151;
    public static final int sectionType = 0x7f020152;
    public static final int sectionWeight = 0x7f020153;
    public static final int semanticallySearchable = 0x7f020157;
    public static final int settingsDescription = 0x7f020158;
    public static final int sourceClass = 0x7f02015e;
    public static final int subsectionSeparator = 0x7f02016a;
    public static final int toAddressesSection = 0x7f020194;
    public static final int trimmable = 0x7f02019d;
    public static final int userInputSection = 0x7f02019f;
    public static final int userInputTag = 0x7f0201a0;
    public static final int userInputValue = 0x7f0201a1;

    private attr() {}
  }

  public static final class id {
    public static final int contact = 0x7f07007b;
    public static final int date = 0x7f070081;
    public static final int demote_common_words = 0x7f070084;
    public static final int demote_rfc822_hostnames = 0x7f070085;
    public static final int email = 0x7f070093;
    public static final int html = 0x7f0700be;
    public static final int icon_uri = 0x7f0700c2;
    public static final int index_entity_types = 0x7f0700c6;
    public static final int instant_message = 0x7f0700c9;
    public static final int intent_action = 0x7f0700ca;
    public static final int intent_activity = 0x7f0700cb;
    public static final int intent_data = 0x7f0700cc;
    public static final int intent_data_id = 0x7f0700cd;
    public static final int intent_extra_data = 0x7f0700ce;
    public static final int large_icon_uri = 0x7f0700dc;
    public static final int match_global_nicknames = 0x7f0700ec;
    public static final int omnibox_title_section = 0x7f07012a;
    public static final int omnibox_url_section = 0x7f07012b;
    public static final int plain = 0x7f070137;
    public static final int rfc822 = 0x7f07014e;
    public static final int text1 = 0x7f070184;
    public static final int text2 = 0x7f070185;
    public static final int thing_proto = 0x7f070188;
    public static final int url = 0x7f0701a5;

    private id() {}
  }

  public static final class styleable {
    public static final int[] AppDataSearch = {
    };
    public static final int[] Corpus = {
      0x7f02008d, 0x7f020090, 0x7f020091, 0x7f02009f,
      0x7f020139, 0x7f020148, 0x7f020157, 0x7f02019d
    };
    public static final int Corpus_contentProviderUri = 0;
    public static final int Corpus_corpusId = 1;
    public static final int Corpus_corpusVersion = 2;
    public static final int Corpus_documentMaxAgeSecs = 3;
    public static final int Corpus_perAccountTemplate = 4;
    public static final int Corpus_schemaOrgType = 5;
    public static final int Corpus_semanticallySearchable = 6;
    public static final int Corpus_trimmable = 7;
    public static final int[] FeatureParam = {
      0x7f020137, 0x7f020138
    };
    public static final int FeatureParam_paramName = 0;
    public static final int FeatureParam_paramValue = 1;
    public static final int[] GlobalSearch = {
      0x7f020093, 0x7f020094, 0x7f020095, 0x7f02014a,
      0x7f02014d, 0x7f020158
    };
    public static final int GlobalSearchCorpus_allowShortcuts = 0;
    public static final int[] GlobalSearchCorpus = {
      0x7f020032
    };
    public static final int GlobalSearchSection_sectionContent = 0;
    public static final int GlobalSearchSection_sectionType = 1;
    public static final int GlobalSearch_defaultIntentAction = 0;
    public static final int GlobalSearch_defaultIntentActivity = 1;
    public static final int GlobalSearch_defaultIntentData = 2;
    public static final int GlobalSearch_searchEnabled = 3;
    public static final int GlobalSearch_searchLabel = 4;
    public static final int GlobalSearch_settingsDescription = 5;
    public static final int[] GlobalSearchSection = {
      0x7f02014f, 0x7f020152
    };
    public static final int[] IMECorpus = {
      0x7f0200d5, 0x7f02015e, 0x7f020194, 0x7f02019f,
      0x7f0201a0, 0x7f0201a1
    };
    public static final int IMECorpus_inputEnabled = 0;
    public static final int IMECorpus_sourceClass = 1;
    public static final int IMECorpus_toAddressesSection = 2;
    public static final int IMECorpus_userInputSection = 3;
    public static final int IMECorpus_userInputTag = 4;
    public static final int IMECorpus_userInputValue = 5;
    public static final int[] Section = {
      0x7f0200d3, 0x7f02012d, 0x7f020147, 0x7f020150,
      0x7f020151, 0x7f020153, 0x7f02016a
    };
    public static final int Section_indexPrefixes = 0;
    public static final int Section_noIndex = 1;
    public static final int Section_schemaOrgProperty = 2;
    public static final int Section_sectionFormat = 3;
    public static final int Section_sectionId = 4;
    public static final int Section_sectionWeight = 5;
    public static final int Section_subsectionSeparator = 6;
    public static final int[] SectionFeature = {
      0x7f0200b8
    };
    public static final int SectionFeature_featureType = 0;

    private styleable() {}
  }
}
