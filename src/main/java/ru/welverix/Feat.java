/*
 * Declares a fixed list of named feature identifiers; the order of declaration sets each
 * constant's ordinal(), so inserting or reordering changes those values.
 */
package ru.welverix;

public enum Feat
{
    START,
    PADCHOOSE,
    KSEARCHR,
    KSEARCHM,
    KSEARCHK,
    KSEARCHRK,
    KSEARCHMK,
    KSEARCHRM,
    KSEARCHRMK,    
    PREVIEWCLICK,
    COLLAPSER,
    COLLAPSEK,
    COLLAPSEC,
    TSEARCHR,
    TSEARCHM,
    TSEARCHRM,    
    TSEARCHKP,
    TSEARCHKNP,    
    GROUPADDK,    
    GROUPADDT,
    EXPORTN,
    EXPORTD,
    EXPORTC,
    EXPORTCW,
    EXPORTCT, 
    IMPORTSTD,
    IMPORTD,
    IMPORTC,
    IMPORTN,    
    STROKES,
    KINFO,
    DECOMPOSE,
    KCOMMENT,
    KSELECT,
    KANADRILL,
    KANJIDRILL,
    FLASHCARDS
}
